/*
 * Asks for an access code and posts it with an IsThisKeyCodeValid marker on a worker thread. The
 * reply is then read on the UI thread. A reply of "ИСТИНА" stores KEY_IS_FIRST_START as "true" and
 * finishes with RESULT_OK. "ЛОЖЬ" clears the field and asks again, and any other reply shows a
 * server error and keeps the screen. The visibility of llProgress is the only record that a
 * request is running: CheckCode sets it, every failing branch of parseCheckCode clears it, and
 * onBackPressed reads it.
 */
package com.sydalor.datamatrixreader.authorization;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sydalor.datamatrixreader.R;
import com.sydalor.datamatrixreader.api.Function;
import com.sydalor.datamatrixreader.api.Param;

import java.util.ArrayList;

import static com.sydalor.datamatrixreader.api.Function.KEY_IS_FIRST_START;

// Первый запуск: код доступа проверяется на сервере, после чего приложение больше его не спрашивает
public class ActivityAuthorization1Code extends AppCompatActivity {

    /**
     * One Function instance serves the online check, the POST request and the preference write.
     */
    private Function function = new Function();
    /**
     * llProgress and llData swap visibility: progress shows while a request is in flight, and the
     * data panel shows otherwise.
     */
    private LinearLayout llProgress, llData, llBtnNext;
    private EditText etCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorization_1_code);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Код доступа");
        TextView tvMessage = toolbar.findViewById(R.id.tvMessage);
        tvMessage.setVisibility(View.VISIBLE);
        tvMessage.setText("Введите код, выданный вам компанией");

        ImageView ivBack = toolbar.findViewById(R.id.ivBack);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        llProgress = findViewById(R.id.llProgress);
        llData = findViewById(R.id.llData);
        etCode = findViewById(R.id.etCode);

        llBtnNext = findViewById(R.id.llBtnNext);
        llBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only input check is that the field is not empty, so any non-empty text is
                // sent unchanged. An empty field shows the input error and sends no request.
                if (etCode.getText().toString().length() > 0) {
                    CheckCode();
                } else {
                    showMessage("Ошибка ввода данных", "Указаны не все данные");
                }
            }
        });
    }

    public void CheckCode() {
        // When offline, CheckInternet has already shown its dialog and the panels are left as they
        // are.
        if (CheckInternet()) {
            llProgress.setVisibility(View.VISIBLE);
            llData.setVisibility(View.GONE);

            // The POST blocks, so it runs off the main thread. Its reply comes back through
            // runOnUiThread because parseCheckCode changes views and shows dialogs.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Param> params = new ArrayList<Param>();
                    // The empty-valued field names the kind of request. FunctionTest shows that
                    // the fields go into the body in list order, followed by a token.
                    params.add(new Param("IsThisKeyCodeValid", ""));
                    params.add(new Param("KeyUser", etCode.getText().toString()));
                    final String answerRequest = function.postRequest("https://api.example/api.php", params);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parseCheckCode("Проверка кода доступа", answerRequest);
                        }
                    });
                }
            }).start();
        }
    }

    public void parseCheckCode(String name, String result) {
        Log.w("Парсинг", name);
        Log.w("Результат", result);
        // This is the fixed text postRequest returns when the request itself fails, for example
        // when the server is stopped in SignInTest. It must be checked before the other answers.
        if (result.equals("Ошибка при выполнении пост запроса")) {
            llProgress.setVisibility(View.GONE);
            llData.setVisibility(View.VISIBLE);
            showMessage("Ошибка работы с сервером", "Проблемы при выполнении запроса");
        } else if (result.equalsIgnoreCase("ИСТИНА")) {
            function.setStringResource(this, KEY_IS_FIRST_START, "true");
            setResult(RESULT_OK);
            finish();
        } else if (result.equalsIgnoreCase("ЛОЖЬ")) {
            llProgress.setVisibility(View.GONE);
            llData.setVisibility(View.VISIBLE);
            showMessage("Ошибка кода доступа", "Введенный вами код не найден в базе, повторите ввод еще раз");
            // The rejected code is cleared so the user types a new one. SignInTest asserts that
            // the field is empty.
            etCode.setText("");
        } else {
            llProgress.setVisibility(View.GONE);
            llData.setVisibility(View.VISIBLE);
            showMessage("Ошибка работы с сервером", "Проблемы при проверке кода доступа");
        }
    }

    /**
     * The dialog cannot be cancelled by touch or back. Only its btnOk button closes it, through
     * the AlertDialog captured after create().
     */
    private void showMessage(String headerMessage, String bodyMessage) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.alert_dialog_btn, null);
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
     * Returns false only after showing the offline dialog, so callers just stop.
     */
    private boolean CheckInternet() {
        if (function.isOnline(ActivityAuthorization1Code.this)) {
            return true;
        } else {
            showMessage("Отсутствует подключение к интернету", "Восстановите соединение и повторите действие еще раз");
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is refused with a toast while a request is running. Otherwise the screen finishes
        // with RESULT_CANCELED, and SignInTest shows that the start screen then keeps
        // KEY_IS_FIRST_START at "false".
        if (llProgress.getVisibility() != View.VISIBLE) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            Toast.makeText(this, "Подождите, выполняется запрос", Toast.LENGTH_SHORT).show();
        }
    }
}
