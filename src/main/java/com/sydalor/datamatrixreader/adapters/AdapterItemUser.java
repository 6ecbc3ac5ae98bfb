/*
 * Builds list rows for ItemUser entries, showing last name and name and a marker only when both
 * cme credentials are set. Taps on a row's data area or delete area are forwarded with the row
 * position to the OnCallbackListener given through setCallbackListener, which has to be set before
 * the user taps a row.
 */
package com.sydalor.datamatrixreader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sydalor.datamatrixreader.R;
import com.sydalor.datamatrixreader.items.ItemUser;

import java.util.ArrayList;

public class AdapterItemUser extends ArrayAdapter<ItemUser> {
    private ArrayList<ItemUser> items;
    private Context context;
    private OnCallbackListener listener;

    /**
     * Both methods receive the row position, an index into the items list passed to the
     * constructor.
     */
    public interface OnCallbackListener{
        void onItemDataClick(int item);
        void onItemDeleteClick(int item);
    }

    public AdapterItemUser(@NonNull Context context, ArrayList<ItemUser> items) {
        super(context, R.layout.item_user, items);
        this.context = context;
        this.items = items;
    }

    public void setCallbackListener(OnCallbackListener listener){
        this.listener = listener;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A new row is inflated on each call instead of reusing convertView, so every row gets
        // fresh listeners bound to its own position.
        View view = LayoutInflater.from(context).inflate(R.layout.item_user, null);

        LinearLayout llData = view.findViewById(R.id.llData);
        llData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemDataClick(position);
            }
        });
        LinearLayout llDelete = view.findViewById(R.id.llDelete);
        llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemDeleteClick(position);
            }
        });

        TextView tvLastname = view.findViewById(R.id.tvLastname);
        tvLastname.setText(items.get(position).lastName);

        TextView tvName = view.findViewById(R.id.tvName);
        tvName.setText(items.get(position).name);

        TextView tvCmExpert = view.findViewById(R.id.tvCMExpert);
        // Hidden by default and shown only when neither field equals "false"; a login that is set
        // with a password of "false" keeps it hidden.
        tvCmExpert.setVisibility(View.GONE);
        if(!items.get(position).cmeLogin.equals("false") && !items.get(position).cmePassword.equals("false"))
            tvCmExpert.setVisibility(View.VISIBLE);

        return view;
    }
}
