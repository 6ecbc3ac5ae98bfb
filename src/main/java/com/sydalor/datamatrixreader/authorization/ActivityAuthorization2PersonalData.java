/*
 * Lets the user either pick a previously saved profile from a list or enter a new one (last name,
 * name, personal code, optional CME login and password), then finishes with RESULT_OK once the
 * current-user values are stored through Function. A new profile's fields are validated, written
 * to the current-user keys, and its code is checked by a POST request on a worker thread. The
 * reply is handled on the UI thread and, if accepted, the profile is appended to itemUsers. That
 * list is read from one pipe-joined stored string by loadUsers at startup and written back by
 * saveUsers after each add or delete.
 */
package com.sydalor.datamatrixreader.authorization;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sydalor.datamatrixreader.R;
import com.sydalor.datamatrixreader.adapters.AdapterItemUser;
import com.sydalor.datamatrixreader.api.Function;
import com.sydalor.datamatrixreader.api.Param;
import com.sydalor.datamatrixreader.items.ItemUser;

import java.util.ArrayList;

public class ActivityAuthorization2PersonalData extends AppCompatActivity implements AdapterItemUser.OnCallbackListener {

    /**
     * Shared helper used here for key/value storage (setStringResource/getStringResource), the
     * connectivity check and the POST request.
     */
    private Function function = new Function();
    private LinearLayout llProgress, llData, llCmeData, llBtnNewUser, llBtnNext, llListView;
    private ScrollView scrollView;
    private EditText etLastname, etName, etCode, etCmeLogin, etCmePassword;
    private CheckBox chbCme;
    private ListView listView;
    /**
     * Backs the list adapter; loadUsers replaces this instance, so whenever it is replaced the
     * adapter has to be rebuilt around the new list.
     */
    private ArrayList<ItemUser> itemUsers = new ArrayList<>();
    private AdapterItemUser adapterItemUser;
    private InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorization_2_personal_data);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Пользователи");
        TextView tvMessage = toolbar.findViewById(R.id.tvMessage);
        tvMessage.setVisibility(View.VISIBLE);
        tvMessage.setText("Если ранее вы уже указывали данные о себе, то выберите себя из исписка пользователей, иначе добавьте себя как нового пользователя");

        ImageView ivBack = toolbar.findViewById(R.id.ivBack);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard opened by the new-user button before leaving, so it does not
                // stay on screen over the previous activity.
                imm.hideSoftInputFromWindow(etLastname.getWindowToken(), 0);
                onBackPressed();
            }
        });

        llProgress = findViewById(R.id.llProgress);
        llData = findViewById(R.id.llData);
        llCmeData = findViewById(R.id.llCmeData);
        chbCme = findViewById(R.id.chbCme);
        llListView = findViewById(R.id.llListView);
        scrollView = findViewById(R.id.scrollView);

        etLastname = findViewById(R.id.etLastname);
        etName = findViewById(R.id.etName);
        etCode = findViewById(R.id.etCode);
        etCmeLogin = findViewById(R.id.etCmeLogin);
        etCmePassword = findViewById(R.id.etCmePassword);

        llBtnNewUser = findViewById(R.id.llBtnNewUser);
        llBtnNext = findViewById(R.id.llBtnNext);

        listView = findViewById(R.id.listView);

        llBtnNewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the saved-user list for the entry form and forces the keyboard open on the
                // first field.
                llListView.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                etLastname.requestFocus();
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });

        llBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Last name, name and code must all be non-empty before any other check runs.
                if (etLastname.getText().toString().length() > 0 && etName.getText().toString().length() > 0 && etCode.getText().toString().length() > 0) {
                    // The pattern rejects "|" and "," in every field except the code. saveUsers
                    // joins users with "|", so a last name such as "A|B" would split one stored
                    // user into two records on the next load.
                    if (!(etLastname.getText().toString() + etName.getText().toString() + etCmeLogin.getText().toString() + etCmePassword.getText().toString()).matches("[^|,]*")) {
                        showMessage("Ошибка ввода данных", "Данные не должны содержать символы \"|\" и \",\"");
                    } else if (etCode.getText().toString().length() == 6) {
                        if (chbCme.isChecked()) {
                            if (etCmeLogin.getText().toString().length() > 0 && etCmePassword.getText().toString().length() > 0) {
                                String cmeLogin = etCmeLogin.getText().toString();
                                String cmePassword = etCmePassword.getText().toString();
                                // Values are stored before the server check because
                                // parseCheckPersonalCode builds the new ItemUser by reading these
                                // keys back. If the check fails, they stay stored anyway.
                                function.setStringResource(ActivityAuthorization2PersonalData.this, "data_matrix_reader_key_lastname", etLastname.getText().toString());
                                function.setStringResource(ActivityAuthorization2PersonalData.this, "data_matrix_reader_key_name", etName.getText().toString());
                                function.setStringResource(ActivityAuthorization2PersonalData.this, "data_matrix_reader_key_personal_code", etCode.getText().toString());
                                function.setStringResource(ActivityAuthorization2PersonalData.this, "data_matrix_reader_key_cme_login", cmeLogin);
                                function.setStringResource(ActivityAuthorization2PersonalData.this, "data_matrix_reader_key_cme_password", cmePassword);
                                CheckPersonalCode();
                            } else {
                                showMessage("Ошибка ввода данных CMExpert", "Указаны не все данные");
                            }
                        } else {
                            function.setStringResource(ActivityAuthorization2PersonalData.this, "data_matrix_reader_key_lastname", etLastname.getText().toString());
                            function.setStringResource(ActivityAuthorization2PersonalData.this, "data_matrix_reader_key_name", etName.getText().toString());
                            function.setStringResource(ActivityAuthorization2PersonalData.this, "data_matrix_reader_key_personal_code", etCode.getText().toString());
                            // The string "false" stands for "no CME credentials", the same
                            // sentinel that saveUsers and loadUsers use for an empty user list.
                            function.setStringResource(ActivityAuthorization2PersonalData.this, "data_matrix_reader_key_cme_login", "false");
                            function.setStringResource(ActivityAuthorization2PersonalData.this, "data_matrix_reader_key_cme_password", "false");
                            CheckPersonalCode();
                        }
                    } else {
                        showMessage("Ошибка ввода данных", "Персональный код состоит из 6 цифр");
                        etCode.setText("");
                    }
                } else {
                    showMessage("Ошибка ввода данных", "Указаны не все данные");
                }
            }
        });

        // The CME panel and its checkbox both start hidden, so with the checkbox unchecked the
        // Next handler takes the non-CME branch.
        llCmeData.setVisibility(View.GONE);
        chbCme.setVisibility(View.GONE);
        chbCme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    llCmeData.setVisibility(View.VISIBLE);
                } else {
                    llCmeData.setVisibility(View.GONE);
                    // Unchecking clears the CME fields so old text does not trip the "|" or ","
                    // check in the Next handler.
                    etCmeLogin.setText("");
                    etCmePassword.setText("");
                }
            }
        });

        // An empty list and adapter are set up first so the ListView has an adapter even when
        // nothing has been saved yet; loadUsers replaces both if stored users exist.
        itemUsers = new ArrayList<>();
        adapterItemUser = new AdapterItemUser(this, itemUsers);
        adapterItemUser.setCallbackListener(this);
        listView.setAdapter(adapterItemUser);

        loadUsers();
    }

    /**
     * If the device is offline, CheckInternet shows a dialog and nothing else happens. Otherwise
     * the progress panel replaces the form, which also makes onBackPressed refuse to leave until a
     * result arrives. The request runs off the UI thread and its answer is posted back with
     * runOnUiThread, because views may only be touched there.
     */
    public void CheckPersonalCode() {
        if (CheckInternet()) {
            llProgress.setVisibility(View.VISIBLE);
            llData.setVisibility(View.GONE);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Param> params = new ArrayList<Param>();
                    params.add(new Param("IsThisKeyCodeValid", ""));
                    // The code is read from the field when the worker thread runs, not when the
                    // button is pressed.
                    params.add(new Param("KeyUser", etCode.getText().toString()));
                    final String answerRequest = function.postRequest("https://api.example/api.php", params);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parseCheckPersonalCode("Проверка персонального кода", answerRequest);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Handles four outcomes. The exact error string returned by Function.postRequest is treated as
     * a transport failure. "ИСТИНА" (any case) accepts the code, "ЛОЖЬ" rejects it, and any other
     * reply is thrown and reported by the catch block as a server problem. Every branch except
     * acceptance restores the form and hides the progress panel.
     */
    public void parseCheckPersonalCode(String name, String result) {
        Log.w("Парсинг", name);
        Log.w("Результат", result);
        if (result.equals("Ошибка при выполнении пост запроса")) {
            llProgress.setVisibility(View.GONE);
            llData.setVisibility(View.VISIBLE);
            showMessage("Ошибка работы с сервером", "Проблемы при выполнении запроса");
        } else {
            try {
                if (result.equalsIgnoreCase("ИСТИНА")) {
                    // Builds the profile from the stored current-user keys written by the Next
                    // handler, so those writes must happen before CheckPersonalCode.
                    itemUsers.add(new ItemUser(function.getStringResource(this, "data_matrix_reader_key_lastname"), function.getStringResource(this, "data_matrix_reader_key_name"),
                            function.getStringResource(this, "data_matrix_reader_key_personal_code"), function.getStringResource(this, "data_matrix_reader_key_cme_login"), function.getStringResource(this, "data_matrix_reader_key_cme_password")));
                    adapterItemUser.notifyDataSetChanged();
                    // The list is saved before finish() so the new profile appears the next time
                    // this screen loads.
                    saveUsers();
                    setResult(RESULT_OK);
                    finish();
                } else if (result.equalsIgnoreCase("ЛОЖЬ")) {
                    llProgress.setVisibility(View.GONE);
                    llData.setVisibility(View.VISIBLE);
                    showMessage("Ошибка персонального кода", "Введенный вами персональный код не найден в базе, повторите ввод еще раз");
                    etCode.setText("");
                } else {
                    // An unexpected reply is sent to the catch below, which treats it like a
                    // failed check and clears the code field.
                    throw new IllegalStateException(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
                llProgress.setVisibility(View.GONE);
                llData.setVisibility(View.VISIBLE);
                showMessage("Ошибка работы с сервером", "Проблемы при проверке персонального кода");
                etCode.setText("");
            }
        }
    }

    /**
     * Picking a saved user copies its fields into the current-user keys and finishes right away,
     * with no server check of the stored code.
     */
    @Override
    public void onItemDataClick(int index) {
        function.setStringResource(this, "data_matrix_reader_key_lastname", itemUsers.get(index).lastName);
        function.setStringResource(this, "data_matrix_reader_key_name", itemUsers.get(index).name);
        function.setStringResource(this, "data_matrix_reader_key_personal_code", itemUsers.get(index).personalCode);
        function.setStringResource(this, "data_matrix_reader_key_cme_login", itemUsers.get(index).cmeLogin);
        function.setStringResource(this, "data_matrix_reader_key_cme_password", itemUsers.get(index).cmePassword);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onItemDeleteClick(int index) {
        // The order is remove, refresh, then persist. Removing the last user makes saveUsers store
        // "false".
        itemUsers.remove(index);
        adapterItemUser.notifyDataSetChanged();
        saveUsers();
    }

    /**
     * Joins each user's toString() with "|" and no trailing separator; for example, two users give
     * "u1|u2". An empty list is stored as "false", which loadUsers treats as having no saved
     * users.
     */
    private void saveUsers() {
        StringBuilder builder = new StringBuilder();
        if (itemUsers.size() > 0) {
            for (int i = 0; i < itemUsers.size(); i++) {
                builder.append(itemUsers.get(i).toString());
                if (i != itemUsers.size() - 1) {
                    builder.append("|");
                }
            }
            function.setStringResource(ActivityAuthorization2PersonalData.this, "data_matrix_reader_key_all_users", builder.toString());
        } else {
            function.setStringResource(ActivityAuthorization2PersonalData.this, "data_matrix_reader_key_all_users", "false");
        }
    }

    private void loadUsers() {
        String allUsers = function.getStringResource(this, "data_matrix_reader_key_all_users");
        // Any stored value other than "false" is split on "|", which is escaped because split
        // takes a regular expression and a bare "|" would mean alternation.
        if (!allUsers.equals("false")) {
            String[] usersArray = allUsers.split("\\|");
            itemUsers = new ArrayList<>();
            for (int i = 0; i < usersArray.length; i++) {
                itemUsers.add(new ItemUser(usersArray[i]));
            }
            // A new adapter is required because itemUsers now refers to a different list than the
            // one the adapter from onCreate holds.
            adapterItemUser = new AdapterItemUser(this, itemUsers);
            adapterItemUser.setCallbackListener(this);
            listView.setAdapter(adapterItemUser);
        }
    }

    /**
     * Shows a custom-layout dialog that cannot be dismissed by back or an outside tap; only the OK
     * button closes it.
     */
    private void showMessage(String headerMessage, String bodyMessage) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        @SuppressLint({"InflateParams", "ResourceType"}) View view = getLayoutInflater().inflate(R.layout.alert_dialog_btn, null);
        dialog.setCancelable(false);

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(headerMessage);

        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(bodyMessage);

        LinearLayout btnOk = view.findViewById(R.id.btnOk);
        dialog.setView(view);
        AlertDialog al = dialog.create();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                al.cancel();
            }
        });

        al.show();
    }

    /**
     * Returns the online state from Function and shows the no-connection dialog as a side effect
     * when offline.
     */
    private boolean CheckInternet() {
        if (function.isOnline(ActivityAuthorization2PersonalData.this)) {
            return true;
        } else {
            showMessage("Отсутствует подключение к интернету", "Восстановите соединение и повторите действие еще раз");
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // The progress panel is visible only while a code check is pending, so leaving is blocked
        // then. Otherwise the activity finishes with RESULT_CANCELED.
        if (llProgress.getVisibility() != View.VISIBLE) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            Toast.makeText(this, "Подождите, выполняется запрос", Toast.LENGTH_SHORT).show();
        }
    }
}
