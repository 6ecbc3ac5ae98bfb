/*
 * Main menu screen that shows a stored last name and first name in the toolbar and drives a
 * two-step flow, Activity1Info then Activity2SendData, each launched for a result. Progress lives
 * in the stored value "data_matrix_reader_key_last_screen", read and written through Function, so
 * an unfinished flow can be resumed when this screen is created again. Results flow back into
 * onActivityResult: a successful Info step opens SendData, cancelling SendData reopens Info, and
 * success or code 123 resets the stored flow data through clearSavedData.
 */
package com.sydalor.datamatrixreader.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sydalor.datamatrixreader.R;
import com.sydalor.datamatrixreader.api.Function;

import de.hdodenhof.circleimageview.CircleImageView;

public class Activity0Start extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout llBtnCreate;

    private Function function;
    
    /**
     * Request codes tell the two child screens apart in onActivityResult; the values only need to
     * differ from each other.
     */
    private final int START_ACTIVITY_1_INFO = 9562;
    private final int START_ACTIVITY_2_SENDDATA = 8458;

    public Activity0Start() {
        function = new Function();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_0_start);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        CircleImageView civPhoto = toolbar.findViewById(R.id.civPhoto);
        civPhoto.setVisibility(View.VISIBLE);

        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Главное меню");

        TextView tvMessage = toolbar.findViewById(R.id.tvMessage);
        tvMessage.setVisibility(View.VISIBLE);
        tvMessage.setText(function.getStringResource(this, "data_matrix_reader_key_lastname")
                + " " + function.getStringResource(this, "data_matrix_reader_key_name"));


        // Init UI
        llBtnCreate = findViewById(R.id.llBtnCreate);
        llBtnCreate.setOnClickListener(this);


        // A stored "1" means the user left off at the SendData step, so that step is reopened at
        // once; "", "false" and "0" leave the menu showing.
        String lastScreen = function.getStringResource(this, "data_matrix_reader_key_last_screen");
        if (lastScreen.equalsIgnoreCase("") || lastScreen.equalsIgnoreCase("false")) {
        } else {
            if (lastScreen.equalsIgnoreCase("1")) {
                startNew();
            }
        }
    }

    private void startNew() {
        // Despite its name, this is true when the stored flag still reads "false", meaning no
        // request has been started yet; the flag is then set to "true" and the step reset to 0.
        boolean isFirstStart = function.getStringResource(this, "data_matrix_reader_key_is_first_request").equalsIgnoreCase("false");
        if(isFirstStart){
            Log.w("Activity0Start", "Первый запуск заявки");
            function.setStringResource(this, "data_matrix_reader_key_is_first_request", "true");
            function.setStringResource(this, "data_matrix_reader_key_last_screen", "0");
        }
        
        // The stored step must be an integer string here, or Integer.valueOf throws
        // NumberFormatException. Step 0 opens Info and step 1 opens SendData; any other value
        // opens nothing.
        int currentAction = Integer.valueOf(function.getStringResource(this, "data_matrix_reader_key_last_screen"));
        if (currentAction == 0) {
            // 0
            Intent i = new Intent(this, Activity1Info.class);
            i.putExtra("isStart", "true");
            startActivityForResult(i, START_ACTIVITY_1_INFO);
        } else if (currentAction == 1) {
            // 1
            Intent i = new Intent(this, Activity2SendData.class);
            i.putExtra("isStart", "true");
            startActivityForResult(i, START_ACTIVITY_2_SENDDATA);
        }
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.llBtnCreate) {
            startNew();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The step is parsed before any branch is taken, so every returning result needs a numeric
        // stored value.
        int currentAction = Integer.valueOf(function.getStringResource(this, "data_matrix_reader_key_last_screen"));

        if (requestCode == START_ACTIVITY_2_SENDDATA) {                                              // =====  Activity2SendData
            if (resultCode == RESULT_OK) {
                clearSavedData();
            } else if (resultCode == RESULT_CANCELED) {
                Intent i = new Intent(this, Activity1Info.class);
                i.putExtra("isStart", "false");
                startActivityForResult(i, START_ACTIVITY_1_INFO);

            } else if (resultCode == 123) {
                clearSavedData();
            }
        } else if (requestCode == START_ACTIVITY_1_INFO) {                                             // =====  Activity1Info
            if (resultCode == RESULT_OK) {
                Intent i = new Intent(this, Activity2SendData.class);

                // Stored steps 0 and 1 open SendData with isStart "true"; a step of 2 or more
                // passes "false".
                if (currentAction <= 1) {
                    i.putExtra("isStart", "true");
                } else if (currentAction > 1) {
                    i.putExtra("isStart", "false");
                }

                startActivityForResult(i, START_ACTIVITY_2_SENDDATA);

            } else if (resultCode == RESULT_CANCELED) {

            } else if (resultCode == 123) {
                clearSavedData();
            }
        }
    }

    /**
     * The string "false" marks a stored value as empty, which matches the "false" checks in
     * onCreate and startNew. The step goes back to "0", so the next startNew opens Info.
     */
    private void clearSavedData(){
        function.setStringResource(this, "data_matrix_reader_key_last_screen", "0");

        function.setStringResource(this, "data_matrix_reader_key_barecode_items", "false");
        function.setStringResource(this, "data_matrix_reader_key_send_file_path", "false");

        function.setStringResource(this, "data_matrix_reader_key_create_time", "false");
        function.setStringResource(this, "data_matrix_reader_key_create_date", "false");
    }

    private void showMessage(String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.alert_dialog_btn, null);
        // The dialog cannot be dismissed by touching outside it or by the back key, so btnOk's
        // cancel is the only way to close it.
        builder.setCancelable(false);
        ((TextView)layout.findViewById(R.id.tvTitle)).setText(title);
        ((TextView)layout.findViewById(R.id.tvMessage)).setText(message);
        LinearLayout btnOk = layout.findViewById(R.id.btnOk);
        builder.setView(layout);

        final AlertDialog finalAlert = builder.create();
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalAlert.cancel();
            }
        });
        finalAlert.show();
    }

    @Override
    public void onBackPressed() {
        // Send the app to the background instead of closing it
        this.moveTaskToBack(true);
    }
}
