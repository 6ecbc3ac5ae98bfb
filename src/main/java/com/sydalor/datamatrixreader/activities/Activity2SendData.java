/*
 * Shows the second step screen, where the collected barcode file is sent to an FTP server.
 * onCreate marks this screen as the last one in stored preferences through Function, reads the
 * file path and creation date and time saved earlier, and warns that internet is needed. Tapping
 * the next button checks connectivity, then ftpUploadFile runs the transfer on a background thread
 * while a progress panel replaces the data panel, and posts the outcome back to the UI thread.
 * Success closes the activity with RESULT_OK, the exit dialog closes it with code 123, and back
 * closes it with RESULT_CANCELED.
 */
package com.sydalor.datamatrixreader.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sydalor.datamatrixreader.R;
import com.sydalor.datamatrixreader.api.Function;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.net.ftp.FTPClient;

public class Activity2SendData extends AppCompatActivity implements View.OnClickListener{
	private Function function = new Function();
	private ImageView ivBack, ivExit;
	private LinearLayout llBtnNext, llProgress, llData;
	/**
	 * Filled by setSaveData in onCreate and read by the upload thread as the local file to open.
	 */
	private String fileItemsBarcodePath = "";// адрес местонахождения файла отправки
	/**
	 * Date and time together form the remote file name, so a date A and time B give
	 * DataMatrixReader_A_B.txt.
	 */
	private String time = "";//время создания файла
	private String date = "";//дата создания файла
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_2_send_data);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		//установка Название текущего окна, в ToolBar
		TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
		tvTitle.setText("2. Отправление данных");
		//установка подсказки, в ToolBar
		TextView tvMessage = toolbar.findViewById(R.id.tvMessage);
		tvMessage.setVisibility(View.VISIBLE);
		tvMessage.setText("Выполните отправление собранных данных");

		//установка кнопки назад и дествий
		ivBack = toolbar.findViewById(R.id.ivBack);
		ivBack.setVisibility(View.VISIBLE);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		ivExit = toolbar.findViewById(R.id.ivExit);
		ivExit.setVisibility(View.VISIBLE);
		ivExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessageBtn();
			}
		});

		llProgress = findViewById(R.id.llProgress);
		llData = findViewById(R.id.llData);

		//==============================================================
		// llBtnNext
		llBtnNext = findViewById(R.id.llBtnNext);
		llBtnNext.setOnClickListener(this);

		//==============================================================
		// (Ключ: текущее окно - последнее) 1
		function.setStringResource(Activity2SendData.this,
				"data_matrix_reader_key_last_screen", "1");

		//==============================================================
		// Установить данные файла отправки
		setSaveData();
		//==============================================================
		//всплывающее сообщение
		showMessage("Внимание, интернет", "Требуется перед отправкой данных войти в зону действия сети интернет");
	}

	/**
	 * Must run before any upload, since the three fields start empty and the upload thread reads
	 * them as they are.
	 */
	private void setSaveData(){
		fileItemsBarcodePath = function.getStringResource(this, "data_matrix_reader_key_send_file_path");//Путь к файлу отправки
		date = function.getStringResource(this, "data_matrix_reader_key_create_date");//Дата создания
		time = function.getStringResource(this, "data_matrix_reader_key_create_time");//Время создания
	}

	/**
	 * The network work runs on a separate thread because Android forbids network calls on the main
	 * thread; the panels are swapped first so the user sees progress at once.
	 */
	public void ftpUploadFile(){//загрузка файла шк на сервер
		llProgress.setVisibility(View.VISIBLE);
		llData.setVisibility(View.GONE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays false unless storeFile reports success, so a failed login, a missing file
				// or any exception all end in the error dialog.
				boolean result = false;
				FTPClient ftp = new FTPClient();
				try {
					String host = function.getStringResource(Activity2SendData.this, Function.KEY_FTP_HOST);
					// When the stored host equals the string "false", a built-in default host is
					// used instead.
					ftp.connect(host.equals("false") ? "192.168.101.39" : host);
					// If login fails the transfer is skipped and result stays false.
					if (ftp.login("<FTP_LOGIN>", "<FTP_PASSWORD>")) {
						ftp.changeWorkingDirectory("/Pool/Docs/Ch-Znak/");
						// Passive mode is set before the transfer so the client opens the data
						// connection itself.
						ftp.enterLocalPassiveMode();
						// Binary type sends the file bytes unchanged, without line-ending
						// conversion.
						ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
						// try-with-resources closes the stream even when storeFile throws.
						try (FileInputStream in = new FileInputStream(new File(fileItemsBarcodePath))) {
							result = ftp.storeFile("DataMatrixReader_" + date +"_" + time + ".txt", in);
						}
						if (result) {
							Log.w("upload result", "succeeded");
						}

						ftp.logout();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Disconnect sits in finally so the connection is closed on every path; its
					// own errors are only logged.
					try {
						ftp.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Copied into a final local so the anonymous Runnable below can read it.
				final boolean uploaded = result;
				// Views may only be changed on the UI thread, so the panel swap back and the
				// dialog are posted there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						llProgress.setVisibility(View.GONE);
						llData.setVisibility(View.VISIBLE);
						if (uploaded)
							showMessageEnd("Успех", "Отправление данных выполнено успешно");
						else
							showMessage("Ошибка работы с сервером", "Проблемы при отправлении данных, повторите действие еще раз");
					}
				});
			}
		}).start();

	}

	@Override
	public void onClick(View v) {
		// CheckInternet shows its own dialog when offline, so nothing more is done here in that
		// case.
		if (v.getId() == R.id.llBtnNext)
			if (CheckInternet())
				ftpUploadFile();
	}

	/**
	 * Non-cancelable dialog that only the OK button closes; the activity stays open so the user
	 * can retry.
	 */
	public void showMessage(String title, String message){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Activity2SendData.this);
		View view = getLayoutInflater().inflate(R.layout.alert_dialog_btn, null);
		alertDialogBuilder.setCancelable(false);

		TextView tvTitle = view.findViewById(R.id.tvTitle);
		tvTitle.setText(title);
		TextView tvMessage = view.findViewById(R.id.tvMessage);
		tvMessage.setText(message);
		LinearLayout btnOk = view.findViewById(R.id.btnOk);

		alertDialogBuilder.setView(view);
		final AlertDialog alert = alertDialogBuilder.create();

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.cancel();
			}
		});
		alert.show();
	}

	/**
	 * Same dialog as showMessage, but OK also returns RESULT_OK and finishes the activity.
	 */
	public void showMessageEnd(String title, String message){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Activity2SendData.this);
		View view = getLayoutInflater().inflate(R.layout.alert_dialog_btn, null);
		alertDialogBuilder.setCancelable(false);

		TextView tvTitle = view.findViewById(R.id.tvTitle);
		tvTitle.setText(title);
		TextView tvMessage = view.findViewById(R.id.tvMessage);
		tvMessage.setText(message);
		LinearLayout btnOk = view.findViewById(R.id.btnOk);

		alertDialogBuilder.setView(view);
		final AlertDialog alert = alertDialogBuilder.create();

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
				alert.cancel();
			}
		});
		alert.show();
	}

	/**
	 * Asks before leaving; "No" only closes the dialog, "Yes" finishes with a custom result code.
	 */
	public void showMessageBtn(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Activity2SendData.this);
		View view = getLayoutInflater().inflate(R.layout.alert_dialog_btns, null);
		alertDialogBuilder.setCancelable(false);

		TextView tvTitle = view.findViewById(R.id.tvTitle);
		tvTitle.setText("Завершение");
		TextView tvMessage = view.findViewById(R.id.tvMessage);
		tvMessage.setText("Если вы хотите завершить, то нажмите кнопку \"Завершить\"," +
				" тогда данные будут сохранены и вы сможете продолжить позже, а программа вернется в главное меню," +
				" если вы не хотите завершить, то нажмите кнопку \"Нет\"");
		LinearLayout btnNo = view.findViewById(R.id.btnNo);
		LinearLayout btnYes = view.findViewById(R.id.btnYes);

		alertDialogBuilder.setView(view);
		final AlertDialog alert = alertDialogBuilder.create();

		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.cancel();
			}
		});
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 123 differs from RESULT_OK and RESULT_CANCELED, so the caller can tell this exit
				// apart from success and back.
				setResult(123);
				finish();
				alert.cancel();
			}
		});
		alert.show();
	}

	/**
	 * isShown also checks every ancestor, so hiding a containing panel during the upload is enough
	 * to refuse leaving and show a toast instead.
	 */
	@Override
	public void onBackPressed() {
		// выход разрешён только при видимой кнопке отправки
	    if(llBtnNext.isShown()) {
	        setResult(RESULT_CANCELED);
	        finish();
	    }else {
	        Toast toast = Toast.makeText(this,
                "Подождите, выполняется запрос" , Toast.LENGTH_SHORT);
	        toast.show();
        }
	}

	/**
	 * Returns Function.isOnline's answer and, when offline, shows a dialog asking to restore the
	 * connection.
	 */
	private boolean CheckInternet(){
		if(function.isOnline(this)){
			return true;
		}else{
			showMessage("Отсутствует подключение к интернету",
					"Восстановите соединение и повторите действие еще раз");
			return false;
		}
	}
}
