/*
 * Runs the send step, Activity2SendData, through a full upload to FtpStandIn, and through its
 * offline, exit, back and failure paths. Uploads run off the main thread, so each test polls for
 * the dialog that reports the outcome. The remote file name is built from KEY_CREATE_DATE and
 * KEY_CREATE_TIME, and on success the menu clears the saved request.
 */
package com.sydalor.datamatrixreader.activities;

import static com.sydalor.datamatrixreader.Screens.await;
import static com.sydalor.datamatrixreader.Screens.click;
import static com.sydalor.datamatrixreader.Screens.message;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.sydalor.datamatrixreader.R;
import com.sydalor.datamatrixreader.Screens;
import com.sydalor.datamatrixreader.api.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.FtpStandIn;
import standin.HttpsStandIn;

@RunWith(RobolectricTestRunner.class)
public class SendDataTest {

    private final Function function = new Function();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scannedCodesAreUploadedAndTheRequestIsCleared() throws Exception {
        // HttpsStandIn serves the scan step's start-up request and FtpStandIn receives the upload.
        // Both are stopped in finally.
        HttpsStandIn time = new HttpsStandIn(Function.KEY_VERSION).start();
        FtpStandIn ftp = new FtpStandIn();
        try {
            // The upload host is pointed at the local machine, where FtpStandIn listens.
            function.setStringResource(context, Function.KEY_FTP_HOST, "127.0.0.1");
            Activity0Start menu = Robolectric.buildActivity(Activity0Start.class).setup().get();
            click(menu, R.id.llBtnCreate);
            Activity1Info info = Screens.open(menu, Activity1Info.class);
            await(() -> info.findViewById(R.id.llProgress).getVisibility() != View.VISIBLE);
            Screens.scanned(info, Activity.RESULT_OK, "A1");
            Screens.scanned(info, Activity.RESULT_OK, "B2");
            click(info, R.id.llBtnNext);
            Screens.returnTo(menu, info);

            Activity2SendData send = Screens.open(menu, Activity2SendData.class);
            // The send step opens with an internet warning, which must be dismissed before Next is
            // pressed.
            assertEquals("Внимание, интернет", message().split(":")[0]);
            Screens.dismiss();
            // While the send step is open, the saved step is "1", the value MainMenuTest uses to
            // resume at this step.
            assertEquals("1", function.getStringResource(context, Function.KEY_LAST_SCREEN));
            click(send, R.id.llBtnNext);
            await(() -> message() != null);
            assertEquals("Успех: Отправление данных выполнено успешно", message());
            Screens.dismiss();
            assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());

            // The uploaded name is DataMatrixReader_, then the stored date, an underscore, the
            // stored time and ".txt".
            File sent = new File(ftp.folder(), "DataMatrixReader_" + function.getStringResource(context, Function.KEY_CREATE_DATE)
                    + "_" + function.getStringResource(context, Function.KEY_CREATE_TIME) + ".txt");
            assertEquals("A1,B2", new String(Files.readAllBytes(sent.toPath()), "UTF-8"));
            Screens.returnTo(menu, send);
            // Returning OK to the menu resets the step to "0" and the file path to "false".
            assertEquals("0", function.getStringResource(context, Function.KEY_LAST_SCREEN));
            assertEquals("false", function.getStringResource(context, Function.KEY_SEND_FILE_PATH));
        } finally {
            ftp.stop();
            time.stop();
        }
    }

    @Test
    public void offlineSendBackAndExit() throws Exception {
        Activity2SendData send = Robolectric.buildActivity(Activity2SendData.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) send.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, Next shows the offline dialog and keeps the data panel visible.
        click(send, R.id.llBtnNext);
        assertEquals("Отсутствует подключение к интернету", message().split(":")[0]);
        assertEquals(View.VISIBLE, send.findViewById(R.id.llData).getVisibility());

        send.findViewById(R.id.ivExit).performClick();
        // btnNo keeps the screen open. btnYes finishes it with result code 123.
        Screens.dialog().findViewById(R.id.btnNo).performClick();
        assertEquals(false, send.isFinishing());
        send.findViewById(R.id.ivExit).performClick();
        Screens.dialog().findViewById(R.id.btnYes).performClick();
        assertEquals(123, shadowOf(send).getResultCode());

        Activity2SendData again = Robolectric.buildActivity(Activity2SendData.class).setup().get();
        // The back arrow finishes the screen with RESULT_CANCELED.
        again.findViewById(R.id.ivBack).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertEquals(true, again.isFinishing());
    }

    @Test
    public void aFailedUploadSaysSoAndKeepsTheScreen() throws Exception {
        // An empty temp file and a fixed date and time make the remote name
        // "DataMatrixReader_2026-12-18_09-05-03.txt".
        function.setStringResource(context, Function.KEY_SEND_FILE_PATH, File.createTempFile("items", ".txt").getPath());
        function.setStringResource(context, Function.KEY_CREATE_DATE, "2026-12-18");
        function.setStringResource(context, Function.KEY_CREATE_TIME, "09-05-03");
        function.setStringResource(context, Function.KEY_FTP_HOST, "127.0.0.1");
        Activity2SendData send = Robolectric.buildActivity(Activity2SendData.class).setup().get();
        // Closes the warning shown on opening.
        Screens.dismiss();
        send.findViewById(R.id.llBtnNext).performClick();
        // Back is ignored while the upload is running.
        send.onBackPressed();
        assertEquals(false, send.isFinishing());
        await(() -> message() != null);
        // With no FTP server listening, the upload fails with a server error and the data panel
        // returns.
        assertEquals("Ошибка работы с сервером", message().split(":")[0]);
        assertEquals(View.VISIBLE, send.findViewById(R.id.llData).getVisibility());
        Screens.dismiss();

        FtpStandIn ftp = new FtpStandIn();
        try {
            // A directory already holding the target name makes the upload fail even though the
            // server is up.
            new File(ftp.folder(), "DataMatrixReader_2026-12-18_09-05-03.txt").mkdir();
            click(send, R.id.llBtnNext);
            await(() -> message() != null);
            assertEquals("Ошибка работы с сервером", message().split(":")[0]);
        } finally {
            ftp.stop();
        }
    }
}
