package com.sydalor.datamatrixreader.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Function {

    public static final String KEY_VERSION = "2";
    public static final String KEY_SETTINGS = "data_matrix_reader_key_settings";                                                //  Имя файла настроек
    public static final String KEY_SEND_FILE_PATH = "data_matrix_reader_key_send_file_path";                                    //  Ключ для сохранения имени файла
    public static final String KEY_IS_FIRST_REQUEST = "data_matrix_reader_key_is_first_request";                                //  Ключ для сохранения того, что в начале пользователь загрузил данные из сервера на новый планшет
    public static final String KEY_ALL_USERS = "data_matrix_reader_key_all_users";                                              //  Ключ для сохранения всех пользователей, так же ключ, в котором храниться json с ключами
    public static final String KEY_LAST_SCREEN = "data_matrix_reader_key_last_screen";                                          //  Ключ для сохранения номера последнего экрана при запуске из активити 4 в приложение
    public static final String KEY_BARECODE_ITEMS = "data_matrix_reader_key_barecode_items";                                    //  Ключ для сохранения записей по штрих кодам
    public static final String KEY_CREATE_DATE = "data_matrix_reader_key_create_date";                                          //  Ключ для сохранения даты запуска чтения
    public static final String KEY_CREATE_TIME = "data_matrix_reader_key_create_time";                                          //  Ключ для сохранения времени запуска чтения
    public static final String KEY_NAME = "data_matrix_reader_key_name";                                                        //  Ключ для сохранения имени работающего пользователя
    public static final String KEY_LASTNAME = "data_matrix_reader_key_lastname";                                                //  Ключ для сохранения фамилии работающего пользователя
    public static final String KEY_PERSONAL_CODE = "data_matrix_reader_key_personal_code";                                      //  Ключ для сохранения персонального кода работающего пользователя, на основании этого кода отправка запросов
    public static final String KEY_IS_FIRST_START = "data_matrix_reader_key_is_first_start";                                    //  Ключ для сохранения того, что пользователь первый раз запустил приложения и внес в него доступы к сайту
    public static final String KEY_CME_LOGIN = "data_matrix_reader_key_cme_login";                                              //  Ключ для сохранения логина, для входа на сайт
    public static final String KEY_CME_PASSWORD = "data_matrix_reader_key_cme_password";                                        //  Ключ для сохранения пароля, для входа на сайт
    public static final String KEY_FTP_HOST = "data_matrix_reader_key_ftp_host";                                                //  Ключ для сохранения адреса FTP-сервера, пока не задан - адрес по умолчанию

    // Запрос содержимого ссылки ( GET-запрос )
    public String getRequest(String url) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();                                                              // Создаем клиента с настройками
        builder.connectTimeout(30, TimeUnit.SECONDS);                                                                           // время ожидания 30 секунд
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();
        Request request = new Request.Builder().url(url).get().build();                                                         // Создаем get-запрос
        try {
            Response response = client.newCall(request).execute();                                                              // Выполняем запрос
            return response.body().string();                                                                                    // Возвращаем ответ
        } catch (Exception e) {
            e.printStackTrace();
            return "Ошибка при выполнении гет запроса";
        }
    }

    // Запрос содержимого ссылки ( POST-запрос )
    public String postRequest(String url, ArrayList<Param> params) {
        ArrayList<String> stringsForTokens = new ArrayList<>();
        for (int i=0; i<params.size(); i++)                                                                                     // Записываем в массив все значения
            stringsForTokens.add(params.get(i).value);                                                                          // Это хорошо видно по переменной stringsForTokens, она состоит только из значений, без имен
        FormBody.Builder postBuilder = new FormBody.Builder();                                                                  // Создаем строитель POST-запроса
        for (int i=0; i<params.size(); i++) {                                                                                   // Заполняем строитель  POST-запроса
            postBuilder.add(params.get(i).name, params.get(i).value);
            if (i == params.size()-1)                                                                                           // После последнего параметра добавляем токен
                postBuilder.add("token", findMD5(stringsForTokens));
        }
        RequestBody formBody = postBuilder.build();                                                                             // Создаем построенного пост запроса, чтобы потом отправить его
        OkHttpClient.Builder builder = new OkHttpClient.Builder();                                                              // Создаем строитель клиента с настройками
        builder.connectTimeout(30, TimeUnit.SECONDS);                                                                           //  Время ожидания 30 секунд
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();                                                                                  // Создаем клиента
        Request request = new Request.Builder().url(url).post(formBody).build();                                                // Создаем строитель пост-запроса
        try {
            Response response = client.newCall(request).execute();                                                              // Выполняем запрос
            return response.body().string();                                                                                    // Возвращаем ответ
        } catch (Exception e) {
            e.printStackTrace();
            return "Ошибка при выполнении пост запроса";
        }
    }

    // Поиск токена (МД5) для POST запроса на основании других полей из формы
    public String findMD5(ArrayList<String> stringsForTokens) {
        String[] array = new String[stringsForTokens.size()];                                                                   // Создаем массив для сортировки
        for (int i=0; i<stringsForTokens.size(); i++)                                                                           // Помещаем в массив все значения из массива stringsForTokens для сортировки
            array[i] = stringsForTokens.get(i).toLowerCase();                                                                   // Так же делаем каждую строку массива маленькими буквами, для правильной сортировки
        Arrays.sort(array);                                                                                                     // Сортируем поля ввода для хэширования в токен
        StringBuilder sb = new StringBuilder();
        for (String str : array)                                                                                                // Пробегаемся по всем полям и записываем все в строитель
            sb.append(str);
        sb.append("YOUR_TOKEN_SALT");                                                                                           // Добавляем к одной строке наш секретный ключ
        return md5(sb.toString());                                                                                              // Возвращаем токен
    }

    // Кодируем строку в MD5
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // Загрузка картинки по ссылке
    public Bitmap loadImage(String url) {
        try (InputStream in = new URL(url).openConnection().getInputStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Сохранение словарем строкового значения
    public void setStringResource(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(KEY_SETTINGS, Context.MODE_PRIVATE);          // Инициализация
        SharedPreferences.Editor editor = settings.edit();                                                      // настройка
        editor.putString(key, value);                                                                           // помещение значения
        editor.apply();                                                                                         // сохранение
    }

    // Получить строковое значение из словаря
    public String getStringResource(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(KEY_SETTINGS, Context.MODE_PRIVATE);  // Инициализация
        return settings.getString(key, "false");                                                        // получение значения
    }

    // Поиск в json, тот ли это json объект или массив, нужно для корректной обработки получаемых с сервера данных
    public boolean searchInJson(String response, String search) {
        StringBuilder checkedString = new StringBuilder();                                                              // Накопленная часть строки для сравнения с искомой
        for (int i=0; i<response.length(); i++) {
            checkedString.append(""+response.charAt(i));
            while (!search.startsWith(checkedString.toString())) checkedString.deleteCharAt(0);
            if (checkedString.length() == search.length() && i + 1 < response.length()) {
                if (("" + response.charAt(i + 1)).equalsIgnoreCase("{"))         // После полученной строки может быть фигурная скобка
                    return true;
                else if (("" + response.charAt(i + 1)).equalsIgnoreCase("["))    // После полученной строки может быть квадратная скобка
                    return false;
            }
        }
        return false;

    }

    // Получаем информацию о том, онлайн ли мы или нет
    public boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
