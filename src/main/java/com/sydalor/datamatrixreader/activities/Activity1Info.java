/*
 * Collects a list of unique scanned codes, shows them joined by commas, and on Next writes that
 * text to a file and saves the text, the file path, a date and a time through Function's string
 * storage. onCreate either starts a fresh session, which fetches the current time from a remote
 * service on a background thread and formats it in parseData, or restores an earlier session with
 * setSaveData. Scans come back through onActivityResult from one of two scanners chosen by the
 * radio buttons, and each new code is appended to itemsBarecode before the text view is rebuilt.
 * The list and the text view must stay in step, because Next checks the list but saves the text.
 */
package com.sydalor.datamatrixreader.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.sydalor.datamatrixreader.R;
import com.sydalor.datamatrixreader.api.Function;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class Activity1Info extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shows the comma-joined codes or the placeholder text. Its text, not the list, is what Next
     * writes to the file and to storage.
     */
    private TextView tvResultBarecode;

    /**
     * llProgress is shown in place of llData while the time request is running.
     */
    private LinearLayout llData,llProgress;

    private LinearLayout llBtnBarcodeScan, llBtnClear, llBtnNext;

    /**
     * rbtn0 picks the in-app ActivityScan screen, rbtn1 picks the ZXing scanner.
     */
    private RadioButton rbtn0;
    private RadioButton rbtn1;

    private Function function = new Function();

    /**
     * Unique codes in scan order. Duplicates are dropped in onActivityResult, and Clear replaces
     * the list with a new empty one.
     */
    private ArrayList<String> itemsBarecode = new ArrayList<>();

    /**
     * Absolute path of the written file, or an empty string if writing failed or nothing has been
     * written yet.
     */
    private String fileItemsBarcodePath = "";

    /**
     * Set as "HH-mm-ss" and "yyyy-MM-dd" by parseData, or restored by setSaveData. For a fresh
     * session with no connection they stay empty and are saved empty.
     */
    private String time = "";
    private String date = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_1_info);

        Toolbar myChildToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myChildToolbar);

        TextView textviewTitle = myChildToolbar.findViewById(R.id.tvTitle);
        textviewTitle.setText("1. Сканирование");
        TextView textviewMessage = myChildToolbar.findViewById(R.id.tvMessage);
        textviewMessage.setVisibility(View.VISIBLE);
        textviewMessage.setText("Отсканируйте нужные вам штрихкоды");

        ImageView ivExit = myChildToolbar.findViewById(R.id.ivExit);
        ivExit.setVisibility(View.VISIBLE);

        ivExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageBtn();
            }
        });

        llProgress = findViewById(R.id.llProgress);

        llData = findViewById(R.id.llData);

        rbtn0 = findViewById(R.id.rbtn0);
        rbtn1 = findViewById(R.id.rbtn1);

        tvResultBarecode = findViewById(R.id.tvResultBarecode);

        llBtnBarcodeScan = findViewById(R.id.llBtnBarcodeScan);
        llBtnClear = findViewById(R.id.llBtnClear);
        llBtnNext = findViewById(R.id.llBtnNext);

        llBtnBarcodeScan.setOnClickListener(this);
        llBtnClear.setOnClickListener(this);
        llBtnNext.setOnClickListener(this);


        // Boolean.valueOf gives true only for the text "true" in any letter case, so a missing or
        // other "isStart" value takes the restore path.
        if (getIntent() != null) {
            boolean isStart = Boolean.valueOf(getIntent().getExtras().getString("isStart"));
            if (isStart) {
                // A fresh session records "0" under the last-screen key before the time is
                // fetched.
                function.setStringResource(Activity1Info.this, "data_matrix_reader_key_last_screen", "0");
                getData();
            } else {
                setSaveData();
            }
        }

    }

    /**
     * Does nothing beyond the offline dialog when CheckInternet fails, so the progress view is
     * only shown when a request really starts.
     */
    private void getData() {
        if (CheckInternet()) {
            llProgress.setVisibility(View.VISIBLE);
            llData.setVisibility(View.GONE);

            // The request runs off the main thread, and its answer is handed back with
            // runOnUiThread because parseData changes views and shows dialogs.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {

                    final String answerJson = function.getRequest("https://yandex.com/time/sync.json?geo=54");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            parseData(0, "Yandex date", answerJson);
                        }
                    });
                }
            });
            th.start();
        }
    }


    /**
     * i selects how data is parsed, and only 0 (the time answer) is handled. tag is used only in
     * the log line. The progress view is hidden on every path.
     */
    private void parseData(int i, String tag, String data) {
        Log.w("Activity1Info - parseData(), " + tag, data);

        // A response equal to this error text means the request failed. The saved date and time
        // then stay as they were.
        if (data.equals("Ошибка при выполнении гет запроса")) {
            llProgress.setVisibility(View.GONE);
            llData.setVisibility(View.VISIBLE);

            showMessage("Ошибка работы с сервером", "Проблемы при выполнении запроса");

        } else {
            llProgress.setVisibility(View.GONE);
            llData.setVisibility(View.VISIBLE);

            switch (i) {
                case 0:

                    try {
                        // The answer's "time" field holds epoch milliseconds as text. A missing
                        // field, a non-numeric value or bad JSON all drop into the catch below.
                        JSONObject jsonObject = new JSONObject(data);
                        long ms = Long.valueOf(jsonObject.getString("time"));

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(ms);

                        String day = "";
                        String month = "";

                        // Each part is zero-padded to two digits. For example, day 7 becomes "07",
                        // and month index 8 becomes "09" after the +1, because Calendar.MONTH
                        // counts from 0.
                        int day0 = calendar.get(Calendar.DAY_OF_MONTH);
                        if (day0 < 10) {
                            day = "0" + day0;
                        }
                        else {
                            day = "" + day0;
                        }

                        int month0 = calendar.get(Calendar.MONTH) + 1;
                        if (month0 < 10) {
                            month = "0" + month0;
                        }
                        else {
                            month = "" + month0;
                        }

                        int year = calendar.get(Calendar.YEAR);

                        String hours = "";
                        String minutes = "";
                        String seconds = "";

                        // The hour is read from the Date in the device's time zone, so 9:05:30
                        // gives "09", "05", "30" and then the time "09-05-30".
                        int hours0 = calendar.getTime().getHours();
                        if (hours0 < 10) {
                            hours = "0" + hours0;
                        }
                        else {
                            hours = "" + hours0;
                        }

                        int minutes0 = calendar.getTime().getMinutes();
                        if (minutes0 < 10) {
                            minutes = "0" + minutes0;
                        }
                        else {
                            minutes = "" + minutes0;
                        }

                        int seconds0 = calendar.getTime().getSeconds();
                        if (seconds0 < 10) {
                            seconds = "0" + seconds0;
                        }
                        else {
                            seconds = "" + seconds0;
                        }

                        time = hours + "-" + minutes+"-"+seconds;

                        date = year + "-" + month + "-" + day;

                    } catch (Exception e) {
                        e.printStackTrace();

                        showMessage("Ошибка работы с сервисом точного времени",
                                "Проблемы при получении точного времени и даты, эти данные будут взяты с текущего устройства");

                        long ms = System.currentTimeMillis();

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(ms);

                        String day = "";
                        String month = "";

                        int day0 = calendar.get(Calendar.DAY_OF_MONTH);
                        if (day0 < 10) {
                            day = "0" + day0;
                        }
                        else {
                            day = "" + day0;
                        }

                        int month0 = calendar.get(Calendar.MONTH) + 1;
                        if (month0 < 10) {
                            month = "0" + month0;
                        }
                        else {
                            month = "" + month0;
                        }

                        int year = calendar.get(Calendar.YEAR);

                        String hours = "";
                        String minutes = "";
                        String seconds = "";

                        int hours0 = calendar.getTime().getHours();
                        if (hours0 < 10) {
                            hours = "0" + hours0;
                        }
                        else {
                            hours = "" + hours0;
                        }

                        int minutes0 = calendar.getTime().getMinutes();
                        if (minutes0 < 10) {
                            minutes = "0" + minutes0;
                        }
                        else {
                            minutes = "" + minutes0;
                        }

                        int seconds0 = calendar.getTime().getSeconds();
                        if (seconds0 < 10) {
                            seconds = "0" + seconds0;
                        }
                        else {
                            seconds = "" + seconds0;
                        }

                        time = hours + "-" + minutes+"-"+seconds;

                        date = year + "-" + month + "-" + day;
                    }

                    break;
            }

        }

    }

    /**
     * Creates the folder on external storage if needed and writes data to the named file.
     * FileWriter without the append flag replaces any earlier content. On any exception the error
     * is printed and an empty path is returned instead of throwing.
     */
    public String saveFileAndGetPath(String name, String data) {
        String path = "";

        try {
            File folder = new File(Environment.getExternalStorageDirectory(), "DataMatrixReaderFiles");
            if (!folder.exists()) folder.mkdirs();
            File txtFile = new File(folder, name);
            FileWriter filewriter = new FileWriter(txtFile);
            filewriter.append(data);
            filewriter.flush();
            filewriter.close();
            path = txtFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return path;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBtnBarcodeScan:
                barecodeScanStart();
                break;

            case R.id.llBtnClear:
                // A new empty list is assigned rather than clearing the old one, and the
                // placeholder text goes back, so Next will refuse to continue until a new code is
                // scanned.
                itemsBarecode = new ArrayList<>();

                tvResultBarecode.setText("Тут будут перечислены отсканируемые вами коды");
                break;

            case R.id.llBtnNext:

                // The list size is checked instead of the text, so the placeholder text can never
                // be saved as codes.
                if (itemsBarecode.size() > 0) {

                    // The file must be written before saveData, because saveData stores
                    // fileItemsBarcodePath.
                    fileItemsBarcodePath = saveFileAndGetPath("ItemsBarecode.txt", tvResultBarecode.getText().toString());

                    saveData();

                    // RESULT_OK is set only on this path. Leaving through the exit dialog reports
                    // 123 instead.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showMessage("Ошибка ввода данных", "Для продолжения нужно отсканировать хотя бы один штрихкод");
                }
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 5068 - результат собственного сканера ActivityScan, иначе - результат ZXing
        if (requestCode == 5068) {
            if (resultCode == RESULT_OK) {
                // ActivityScan returns the code in the "result" extra. A result other than
                // RESULT_OK adds nothing.
                String code = data.getExtras().getString("result");

                boolean isScanned = false;

                // A linear search with equals keeps the list free of repeats, so scanning the same
                // code twice leaves the list and the text unchanged.
                for (int i = 0; i < itemsBarecode.size(); i++) {
                    if (itemsBarecode.get(i).equals(code)) {
                        isScanned = true;
                        break;
                    }
                }

                if (!isScanned) {
                    itemsBarecode.add(code);

                    setTvResultBarecode();
                }

            }
        } else {

            // The parser returns null for request codes that are not ZXing's, and getContents is
            // null when the scan was cancelled. In both cases nothing is added.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            if (scanResult != null) {

                if (scanResult.getContents() != null) {
                    String code = scanResult.getContents();


                    boolean isScanned = false;

                    for (int i = 0; i < itemsBarecode.size(); i++) {
                        if (itemsBarecode.get(i).equals(code)) {
                            isScanned = true;
                            break;
                        }
                    }

                    if (!isScanned) {
                        itemsBarecode.add(code);

                        setTvResultBarecode();
                    }
                }
            }
        }
    }

    /**
     * If neither radio button is checked, no scanner starts.
     */
    private void barecodeScanStart() {
        if (rbtn0.isChecked()) {
            Intent intent = new Intent(Activity1Info.this, ActivityScan.class);
            startActivityForResult(intent, 5068);
        } else if (rbtn1.isChecked()) {
            //создаем экземпляр класса IntentIntegrator для запуска сканера ZXing

            IntentIntegrator integrator = new IntentIntegrator(this);
            //устанавливаем формат сканируемых штрихкодов - DataMatrix
            integrator.setDesiredBarcodeFormats(IntentIntegrator.DATA_MATRIX_TYPES);
            //устанавливаем верхний текст на экране сканирования
            integrator.setPrompt("1) Что бы сканировать штрих-код, горизонтально поместите его в прмоугольник под красную линию\n2) Сканер будет выполнять повторный запуск после каждого сканирования\n3)Для закрытия сканирования нажмите кнопу назад");
            //включаем звук при сканировании
            integrator.setBeepEnabled(true);

            //запускаем сканирование
            integrator.initiateScan();
        }

    }

    /**
     * Rebuilds the whole text from the list, with commas only between items and no spaces, so
     * ["A","B","C"] becomes "A,B,C". setSaveData relies on this format to split the text again.
     */
    private void setTvResultBarecode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < itemsBarecode.size(); i++) {
            sb.append(itemsBarecode.get(i));

            if (i != itemsBarecode.size() - 1) {
                sb.append(",");
            }
        }

        tvResultBarecode.setText(sb.toString());
    }

    /**
     * Stores four values under fixed keys. setSaveData reads the same four keys back.
     */
    private void saveData() {

        function.setStringResource(Activity1Info.this, "data_matrix_reader_key_barecode_items", tvResultBarecode.getText().toString());
        function.setStringResource(Activity1Info.this, "data_matrix_reader_key_send_file_path", fileItemsBarcodePath);
        function.setStringResource(Activity1Info.this, "data_matrix_reader_key_create_date", date);
        function.setStringResource(Activity1Info.this, "data_matrix_reader_key_create_time", time);
    }

    /**
     * Used when an earlier session is resumed. The text view is filled straight from storage, and
     * the list is then rebuilt from the same stored value so the duplicate checks and Next's size
     * check see the earlier codes.
     */
    private void setSaveData() {
        tvResultBarecode.setText(function.getStringResource(Activity1Info.this, "data_matrix_reader_key_barecode_items"));
        fileItemsBarcodePath = function.getStringResource(Activity1Info.this, "data_matrix_reader_key_send_file_path");
        date = function.getStringResource(Activity1Info.this, "data_matrix_reader_key_create_date");
        time = function.getStringResource(Activity1Info.this, "data_matrix_reader_key_create_time");
        // The list is rebuilt by splitting the stored text on commas, the same separator
        // setTvResultBarecode joins with. An empty stored string yields one empty item.
        String[] items = function.getStringResource(Activity1Info.this, "data_matrix_reader_key_barecode_items").split(",");

        for (int i = 0; i < items.length; i++) {
            itemsBarecode.add(items[i]);
        }
    }

    /**
     * Shows a dialog that cannot be dismissed by back or an outside tap. Only its OK button closes
     * it.
     */
    public void showMessage(String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.alert_dialog_btn, null);

        alert.setCancelable(false);

        TextView tvTitle = dialogLayout.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        TextView tvMessage = dialogLayout.findViewById(R.id.tvMessage);
        tvMessage.setText(message);

        LinearLayout btnOk = dialogLayout.findViewById(R.id.btnOk);

        alert.setView(dialogLayout);

        final AlertDialog finalAlert = alert.create();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalAlert.cancel();
            }
        });

        finalAlert.show();

    }

    /**
     * Asks whether to finish. "No" only closes the dialog, and "Yes" sets result code 123 and
     * finishes the activity. Nothing is written to storage here.
     */
    public void showMessageBtn() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.alert_dialog_btns, null);

        alert.setCancelable(false);

        TextView tvTitle = dialogLayout.findViewById(R.id.tvTitle);
        tvTitle.setText("Завершение");

        TextView tvMessage = dialogLayout.findViewById(R.id.tvMessage);
        tvMessage.setText("Если вы хотите завершить, то нажмите кнопку \"Завершить\", тогда данные будут сохранены и вы сможете продолжить позже, а программа вернется в главное меню, если вы не хотите завершить, то нажмите кнопку \"Нет\"");

        LinearLayout btnYes = dialogLayout.findViewById(R.id.btnYes);
        LinearLayout btnNo = dialogLayout.findViewById(R.id.btnNo);

        alert.setView(dialogLayout);

        final AlertDialog finalAlert = alert.create();

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalAlert.cancel();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result must be set before finish so that it is delivered to the activity
                // that started this one.
                setResult(123);
                finish();

                finalAlert.cancel();
            }
        });

        finalAlert.show();

    }

    /**
     * Returns the connection state from Function.isOnline, and shows the offline dialog as a side
     * effect when it is false.
     */
    private boolean CheckInternet() {
        if (function.isOnline(Activity1Info.this)) {
            return true;
        } else {
            showMessage("Отсутствует подключение к интернету", "Восстановите соединение и повторите действие еще раз");
            return false;
        }
    }

    @Override
    public void onBackPressed() {

        // Back does not finish the activity. It sends the whole task to the background, so the
        // scanned list stays in memory and only the exit dialog or Next close this screen.
        moveTaskToBack(true);
    }
}
