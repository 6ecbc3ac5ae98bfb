package com.sydalor.datamatrixreader.authorization;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sydalor.datamatrixreader.BuildConfig;
import com.sydalor.datamatrixreader.R;
import com.sydalor.datamatrixreader.activities.Activity0Start;
import com.sydalor.datamatrixreader.api.Function;
import com.sydalor.datamatrixreader.api.Param;

import java.util.ArrayList;

import org.json.JSONObject;

import static com.sydalor.datamatrixreader.api.Function.KEY_ALL_USERS;
import static com.sydalor.datamatrixreader.api.Function.KEY_CME_LOGIN;
import static com.sydalor.datamatrixreader.api.Function.KEY_IS_FIRST_START;
import static com.sydalor.datamatrixreader.api.Function.KEY_LASTNAME;
import static com.sydalor.datamatrixreader.api.Function.KEY_NAME;
import static com.sydalor.datamatrixreader.api.Function.KEY_PERSONAL_CODE;
import static com.sydalor.datamatrixreader.api.Function.KEY_VERSION;

public class ActivityAuthorization0Start extends AppCompatActivity implements View.OnClickListener {                            // Активити с разрешениями на использование функций

    private final int REQUEST_CODE_PERMISSION = 5634;                                                                           // Код запроса разрешений
    private final int START_ACTIVITY_FOR_RESULT_1_CODE = 4752;                                                                  // Идентификатор запуска следующего активити после соединения с сервером и получения проверки на версию приложения
    private final int START_ACTIVITY_FOR_RESULT_2_PERSONAL_DATA = 9375;                                                         // Идентификатор запуска активити с персональными данными

    private LinearLayout llProgress, llData, llFirm, llPolitica, llCallNext, llVersion, llBtnStart;                             // Разметка

    private Function function = new Function();                                                                                 // Класс со вспомогательными функциями

    // Включение активити
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                                                                                     // Стандартное включение

        this.getSupportActionBar().hide();                                                                                      // Скрываем экшен бар

        // Инициализация активити
        setContentView(R.layout.activity_authorization_0_start);                                                                // Инициализация разметки
        llProgress      = findViewById(R.id.llProgress);                                                                            // Инициализация разметки
        llData          = findViewById(R.id.llData);                                                                                // Инициализация разметки
        llFirm          = findViewById(R.id.llFirm);                                                                                // Инициализация разметки
        llPolitica      = findViewById(R.id.llPolitica);                                                                            // Инициализация разметки
        llCallNext      = findViewById(R.id.llCallNext);                                                                            // Инициализация разметки
        llVersion       = findViewById(R.id.llVersion);                                                                             // Инициализация разметки
        llBtnStart      = findViewById(R.id.llBtnStart);                                                                            // Инициализация разметки

        llFirm.setOnClickListener(this);                                                                                        // Слушатели клика по элементам
        llPolitica.setOnClickListener(this);                                                                                    // Слушатели клика по элементам
        llCallNext.setOnClickListener(this);                                                                                    // Слушатели клика по элементам
        llVersion.setOnClickListener(this);                                                                                     // Слушатели клика по элементам
        llBtnStart.setOnClickListener(this);                                                                                    // Слушатели клика по элементам
    }

    // Общий слушатель клика по элементам активити
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.llFirm:                                                                                                   // Если нажали на фирму, то переходим на ее страницу
                Intent firmIntent = new Intent(Intent.ACTION_VIEW);
                firmIntent.setData(Uri.parse("http://company.example"));
                startActivity(firmIntent);
                break;

            case R.id.llPolitica:                                                                                               // Если нажали на Политику, то переходим на ее страницу
                Intent policyIntent = new Intent(Intent.ACTION_VIEW);
                policyIntent.setData(Uri.parse("http://company.example/pd-policy"));
                startActivity(policyIntent);
                break;

            case R.id.llCallNext:                                                                                               // Если нажали на номер телефона, то выводим диалог для звонка
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:88000000000"));
                if (dialIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(dialIntent);
                }
                break;

            case R.id.llVersion:                                                                                                // Если нажали на версию, то пытаемся перейти на страницу приложения в плэй маркете

                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.example.carrent")));
                break;
            case R.id.llBtnStart:                                                                                               // Если нажали на кнопку старта, то обращаемся к серверу для проверки версии программы
                getVersion();
                break;

            default:
                break;
        }
    }

    // Ловим ответ из активити по кодам
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);                                                                  // Стандартный вызов код

        // Определяем, от какого активити нам пришел ответ
        switch (requestCode) {

            // Первое активити - ввод кода
            case START_ACTIVITY_FOR_RESULT_1_CODE:

                switch (resultCode) {

                    case RESULT_OK:
                        // Показываем в логах все, что попало в словарь
                        Log.w("ActivityAuthorization0Start", "Проверка сохранения первого запуска");
                        Log.w("KEY_IS_FIRST_START", function.getStringResource(this, KEY_IS_FIRST_START));
                        // Переходим во второе активити
                        startActivityForResult(new Intent(ActivityAuthorization0Start.this, ActivityAuthorization2PersonalData.class), START_ACTIVITY_FOR_RESULT_2_PERSONAL_DATA);
                        break;

                    case RESULT_CANCELED:
                        // Если что-то не так с активити кода, то отображаем разметку, все остается так же, как раньше, просто можно повторно запустить
                        llProgress.setVisibility(View.GONE);
                        llData.setVisibility(View.VISIBLE);
                        break;
                }

                break;

            // Второе активити - ввод персональных данных
            case START_ACTIVITY_FOR_RESULT_2_PERSONAL_DATA:

                switch (resultCode) {

                    case RESULT_OK:
                        // Показываем в логах все, что попало в словарь; личные данные - только в отладочной сборке
                        Log.w("ActivityAuthorization0Start", "Проверка сохранения всех пользователей и работающего пользователя");
                        if (BuildConfig.DEBUG) {
                            Log.w("KEY_ALL_USERS", function.getStringResource(this, KEY_ALL_USERS));
                            Log.w("KEY_LASTNAME", function.getStringResource(this, KEY_LASTNAME));
                            Log.w("KEY_NAME", function.getStringResource(this, KEY_NAME));
                            Log.w("KEY_PERSONAL_CODE", function.getStringResource(this, KEY_PERSONAL_CODE));
                            Log.w("KEY_CME_LOGIN", function.getStringResource(this, KEY_CME_LOGIN));
                        }

                        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);              // Получение разрешения на использование камеры
                        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);// Получение разрешения на чтение файлов
                        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);// Получение разрешения на запись файлов
                        if (cameraPermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED &&
                                writePermission == PackageManager.PERMISSION_GRANTED) {// Если все разрешения даны, то переходим дальше

                            Intent intent = new Intent(this, Activity0Start.class);                                             // Переход в активити с меню
                            startActivity(intent);

                        } else {
                            llProgress.setVisibility(View.GONE);                                                                  // Если запрещено хотя бы одно, то покажем диалог
                            showMessagePermission("Разрешения","Для корректной работы приложения ему требуются некоторые разрешения," +
                                    " после нажатия кнопки \"Ок\" появятся соответсвующие запросы на разрешения, если будет запрещено хотя бы одно," +
                                    " то работа с приложением будет недоступна");
                        }

                        break;

                    case RESULT_CANCELED:
                        // Если что-то не так с активити персональных данных, то отображаем разметку, все остается так же, как раньше, просто можно повторно запустить
                        llProgress.setVisibility(View.GONE);
                        llData.setVisibility(View.VISIBLE);
                        break;
                }

                break;
        }
    }

    // Ответ на получение доступов запросов на доступ
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Если все запрошенные разрешения даны, то переходим дальше, иначе показываем, что все как раньше
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {

                Intent intent = new Intent(this, Activity0Start.class);                                                     // Переход в активити с меню
                startActivity(intent);

            } else {
                llProgress.setVisibility(View.GONE);                                                                          // Если запрещено хотя бы одно, то все отображено как раньше
                llData.setVisibility(View.VISIBLE);
            }
        }
    }

    // Функция получения версии из сервера для проверки на обновление
    public void getVersion() {
        if (CheckInternet()) {                                                                                                  // Только при наличии интернета использовать функцию

            llProgress.setVisibility(View.VISIBLE);                                                                             // Включаем разметку прогрессбара, на время пока не кончится запрос
            llData.setVisibility(View.GONE);                                                                                      // Все остальное выключаем

            new Thread(new Runnable() {                                                                                         // Разделяем потоки, чтобы разгрузить основой поток, идет нагрузка

                // Из нового потока уходи на сервер и собираем там ответ с сервера
                public void run() {

                    ArrayList<Param> params = new ArrayList<>();
                    params.add(new Param("version13", ""));
                    String answer = function.postRequest("https://app.company.example/api.php", params);                         // Берем данные с сервера

                    // После сбора получаем в новом потоке выполнение Runnable, работающего с главным потоком приложения
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // После возврата в главный поток, парсим все, то получили, показываем, что нам пришло с сервера
                            parseVersion("Получение версии приложения", answer);
                        }
                    });
                }
            }).start();
        }
    }

    // После получения версии нужно ее распарсить
    public void parseVersion(String title, String answer) {
        Log.w("ActivityAuthorization0Start - parseVersion(), " + title, answer);

        // Два варианта ответа от сервера: запрос не выполнен или пришел ответ с версией
        if (answer.equals("Ошибка при выполнении пост запроса")) {
            llProgress.setVisibility(View.GONE);
            llData.setVisibility(View.VISIBLE);
            showMessage("Ошибка работы с сервером", "Проблемы при выполнении запроса");
        } else {
            // Получаем строую объект на основе ответа от сервера
            try {
                JSONObject jsonObject = new JSONObject(answer);

                String version = jsonObject.getString("version");
                if (!KEY_VERSION.equalsIgnoreCase(version)) {                                                               // Сравниваем свою версию с версией на сервер
                    llProgress.setVisibility(View.GONE);                                                                          // Если версия устарела, то показываем стартовое окошко и сообщение
                    llData.setVisibility(View.VISIBLE);
                    showMessage("Приложение устарело", "У вас установлена старая версия приложения, обновите приложение, нажав на текст с версией внизу экрана");
                } else {
                    // Если это первый запуск, то переходим в активити с заполнением данных, иначе в активити с кодом
                    if (function.getStringResource(ActivityAuthorization0Start.this, KEY_IS_FIRST_START).equals("true")) {
                        startActivityForResult(new Intent(ActivityAuthorization0Start.this, ActivityAuthorization2PersonalData.class), START_ACTIVITY_FOR_RESULT_2_PERSONAL_DATA);
                    } else {
                        startActivityForResult(new Intent(ActivityAuthorization0Start.this, ActivityAuthorization1Code.class), START_ACTIVITY_FOR_RESULT_1_CODE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                llProgress.setVisibility(View.GONE);                                                                            // Если произошла ошибка при парсинге, то не запускаем активити, и показываем стартовое окошко
                llData.setVisibility(View.VISIBLE);
                showMessage("Ошибка работы с сервером", "Проблемы при проверке версии приложения");
            }
        }
    }

    // Показываем диалог перед запросом всех разрешений
    public void showMessagePermission(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAuthorization0Start.this);                                // Получаем доступ к конструктору диалогов
        View view = getLayoutInflater().inflate(R.layout.alert_dialog_btn, null);                                     // Получаем кастомный диалог
        builder.setCancelable(false);                                                                                           // Запрещаем закрытие диалога

        TextView tvTitle = view.findViewById(R.id.tvTitle);                                                                     // Заголовок диалога
        tvTitle.setText(title);                                                                                                 // Заголовок диалога
        TextView tvMessage = view.findViewById(R.id.tvMessage);                                                                 // Разметка, в которую выводим описание проблемы
        tvMessage.setText(message);                                                                                             // Текущее описание проблемы
        LinearLayout btnOk = view.findViewById(R.id.btnOk);                                                                     // Разметка с нашей кнопкой

        builder.setView(view);
        final AlertDialog alert = builder.create();

        // Слушатель клика на кнопку, запрашиваем разрешения и закрываем диалог
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(ActivityAuthorization0Start.this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION);// Запрашиваем разрешения
                alert.cancel();
            }
        });

        // Отображаем диалог пользователю
        alert.show();
    }

    // Показываем диалоговое окно с собщением для пользователя
    private void showMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAuthorization0Start.this);                                // Получаем доступ к конструктору диалогов
        View view = getLayoutInflater().inflate(R.layout.alert_dialog_btn, null);                                         // Получаем кастомный диалог
        builder.setCancelable(false);                                                                                           // Запрещаем закрытие диалога

        TextView tvTitle = view.findViewById(R.id.tvTitle);                                                                     // Заголовок диалога
        tvTitle.setText(title);                                                                                                 // Заголовок диалога
        TextView tvMessage = view.findViewById(R.id.tvMessage);                                                                 // Разметка, в которую выводим описание проблемы
        tvMessage.setText(message);                                                                                             // Текущее описание проблемы
        LinearLayout btnOk = view.findViewById(R.id.btnOk);                                                                     // Разметка с нашей кнопкой

        builder.setView(view);
        final AlertDialog alert = builder.create();

        // Слушатель клика на кнопку, закрываем диалог
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.cancel();
            }
        });

        // Отображаем диалог пользователю
        alert.show();
    }

    // Проверка наличия подключения
    private boolean CheckInternet() {
        if (function.isOnline(this))
            return true;                                                                               // Если пользователь онлайн, то код заработаем дальше
        else
            showMessage("Отсутствует подключение к интернету", "Восстановите соединение и повторите действие еще раз");    // Если подключения нет, то выводим сообщение об этом и дальше не работаем

        return false;
    }
}
