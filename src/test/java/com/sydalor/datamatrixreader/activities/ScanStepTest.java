/*
 * Drives Activity1Info, the scan step, against HttpsStandIn. On start the step makes a request
 * while its progress panel shows, and falls back or stops with a dialog when that request fails.
 * Codes come from the app's own ActivityScan or from the ZXing capture screen when rbtn1 is
 * chosen. They are shown comma-joined, with cancelled scans and repeats dropped. Next writes the
 * codes to a file and to preferences and finishes with RESULT_OK. The camera test gets
 * ActivityScan to decode by feeding Robolectric's camera one synthetic NV21 frame.
 */
package com.sydalor.datamatrixreader.activities;

import static com.sydalor.datamatrixreader.Screens.await;
import static com.sydalor.datamatrixreader.Screens.click;
import static com.sydalor.datamatrixreader.Screens.message;
import static com.sydalor.datamatrixreader.Screens.scanned;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.CameraManager;
import com.sydalor.datamatrixreader.R;
import com.sydalor.datamatrixreader.Screens;
import com.sydalor.datamatrixreader.api.Function;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import standin.HttpsStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScanStepTest {

    /**
     * The scanned text is used as is and compared only as a string.
     */
    private static final String CODE = "0104600439931256215Ztq";
    private final Function function = new Function();
    private HttpsStandIn server;

    @After
    public void stopServer() throws Exception {
        if (server != null) server.stop();
    }

    /**
     * Opens the scan step with the given isStart and waits until the progress panel hides, which
     * means the start-up request has been answered.
     */
    private Activity1Info scanStep(String isStart) throws Exception {
        Activity1Info info = Robolectric.buildActivity(Activity1Info.class,
                new Intent(RuntimeEnvironment.getApplication(), Activity1Info.class).putExtra("isStart", isStart)).setup().get();
        await(() -> info.findViewById(R.id.llProgress).getVisibility() != View.VISIBLE);
        return info;
    }

    /**
     * The codes are shown comma-joined in tvResultBarecode.
     */
    private static String codes(Activity info) {
        return ((TextView) info.findViewById(R.id.tvResultBarecode)).getText().toString();
    }

    /** The camera stand-in: Robolectric's camera, fed one preview frame showing a DataMatrix of text. */
    private static void showToCamera(ActivityScan scan, String text) throws Exception {
        // A requested width and height of 0 gives the smallest matrix, with one bit per module.
        BitMatrix matrix = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0);
        CameraPreview preview = ((DecoratedBarcodeView) scan.findViewById(R.id.barcodeView)).getBarcodeView();
        // surfaceRect is set only after layout, so the test polls for it through reflection.
        await(() -> ReflectionHelpers.getField(preview, "surfaceRect") != null);
        android.graphics.Rect surface = ReflectionHelpers.getField(preview, "surfaceRect");
        // Reporting a surface change with that size is what lets the preview start the camera.
        shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder().emitSurfaceChanged(0, surface.width(), surface.height());
        CameraManager camera = ReflectionHelpers.callInstanceMethod(preview.getCameraInstance(), "getCameraManager");
        // The natural preview size is known only once the camera has opened on the library's
        // background thread.
        await(() -> camera.getNaturalPreviewSize() != null);
        Size size = camera.getNaturalPreviewSize();
        // An NV21 frame holds width×height luminance bytes followed by half as many chroma bytes;
        // 640×480 gives 307200 + 153600 = 460800. Only the luminance is filled, and the chroma
        // stays zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];             // NV21: the luminance plane first
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) {
                // Each module is drawn as a 6×6 pixel block, centred in modules. For a preview 640
                // wide and a matrix 16 wide, the offset is (106 − 16) / 2 = 45, so the matrix
                // covers x = 270 to 365.
                int mx = x / 6 - (size.width / 6 - matrix.getWidth()) / 2, my = y / 6 - (size.height / 6 - matrix.getHeight()) / 2;
                // Pixels outside the matrix stay white and form the quiet zone around it.
                boolean black = mx >= 0 && my >= 0 && mx < matrix.getWidth() && my < matrix.getHeight() && matrix.get(mx, my);
                frame[y * size.width + x] = (byte) (black ? 0 : 255);
            }
        // Preview callbacks are one-shot and decoding is asynchronous, so the frame is fed again
        // on each poll until ActivityScan finishes.
        await(() -> {
            shadowOf(camera.getCamera()).invokePreviewCallback(frame);
            return scan.isFinishing();
        });
    }

    @Test
    public void codesScannedFromTheMainMenuAreWrittenAndTheSendStepOpens() throws Exception {
        server = new HttpsStandIn(Function.KEY_VERSION).start();
        // A back-facing camera is registered and CAMERA is granted so the scanner can open a
        // camera under Robolectric.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Context context = RuntimeEnvironment.getApplication();
        function.setStringResource(context, Function.KEY_LASTNAME, "Иванов");
        function.setStringResource(context, Function.KEY_NAME, "Иван");

        Activity0Start menu = Robolectric.buildActivity(Activity0Start.class).setup().get();
        // The menu title shows the last name, then the first name.
        assertEquals("Иванов Иван", ((TextView) menu.findViewById(R.id.tvMessage)).getText().toString());
        click(menu, R.id.llBtnCreate);
        Activity1Info info = Screens.open(menu, Activity1Info.class);
        // Opened from the menu, the scan step gets isStart "true".
        assertEquals("true", info.getIntent().getStringExtra("isStart"));
        await(() -> info.findViewById(R.id.llProgress).getVisibility() != View.VISIBLE);

        click(info, R.id.llBtnBarcodeScan);
        ActivityScan scan = Screens.open(info, ActivityScan.class);
        showToCamera(scan, CODE);
        Screens.returnTo(info, scan);

        // rbtn1 switches the scan button to the ZXing CaptureActivity intent, which is restricted
        // to DataMatrix through SCAN_FORMATS.
        info.findViewById(R.id.rbtn1).performClick();
        click(info, R.id.llBtnBarcodeScan);
        Intent zxing = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), zxing.getComponent().getClassName());
        assertEquals(IntentIntegrator.DATA_MATRIX_TYPES.iterator().next(), zxing.getStringExtra("SCAN_FORMATS"));
        // B2 is appended after CODE, which came from the own scanner. CODE is then fed again and
        // dropped as a repeat, leaving "CODE,B2".
        shadowOf(info).receiveResult(zxing, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "B2"));
        shadowOf(info).receiveResult(zxing, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", CODE));
        assertEquals(CODE + ",B2", codes(info));

        // Next writes the file and preferences, then finishes with RESULT_OK.
        click(info, R.id.llBtnNext);
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        String path = function.getStringResource(context, Function.KEY_SEND_FILE_PATH);
        assertEquals(true, path.endsWith("DataMatrixReaderFiles/ItemsBarecode.txt"));
        assertEquals(CODE + ",B2", new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
        assertEquals(CODE + ",B2", function.getStringResource(context, Function.KEY_BARECODE_ITEMS));
        // The stored date is today's date as yyyy-MM-dd. The time is stored as HH-mm-ss style
        // digits separated by dashes.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), function.getStringResource(context, Function.KEY_CREATE_DATE));
        assertEquals(true, function.getStringResource(context, Function.KEY_CREATE_TIME).matches("\\d\\d-\\d\\d-\\d\\d"));

        Screens.returnTo(menu, info);
        // Returning OK to the menu opens the send step with isStart "true".
        assertEquals("true", Screens.open(menu, Activity2SendData.class).getIntent().getStringExtra("isStart"));
    }

    @Test
    public void clearNextWithoutCodesExitAndResume() throws Exception {
        server = new HttpsStandIn(Function.KEY_VERSION).start();
        Activity1Info info = scanStep("true");
        scanned(info, Activity.RESULT_OK, "A1");
        // A cancelled scan adds nothing, even though its intent carries a code.
        scanned(info, Activity.RESULT_CANCELED, "C3");
        assertEquals("A1", codes(info));
        // After Clear, Next is refused with an input error and the screen stays open.
        click(info, R.id.llBtnClear);
        click(info, R.id.llBtnNext);
        assertEquals("Ошибка ввода данных: Для продолжения нужно отсканировать хотя бы один штрихкод", message());
        assertEquals(false, info.isFinishing());

        // Confirming exit with btnYes finishes with result code 123.
        info.findViewById(R.id.ivExit).performClick();
        Screens.dialog().findViewById(R.id.btnYes).performClick();
        assertEquals(123, shadowOf(info).getResultCode());

        // With isStart "false" the screen loads the saved codes, and scanning "B2" again adds
        // nothing.
        function.setStringResource(info, Function.KEY_BARECODE_ITEMS, "A1,B2");
        Activity1Info resumed = scanStep("false");
        assertEquals("A1,B2", codes(resumed));
        scanned(resumed, Activity.RESULT_OK, "B2");
        assertEquals("A1,B2", codes(resumed));
    }

    @Test
    public void timeServiceFailuresFallBackOrStop() throws Exception {
        // Every request gets a JSON reply whose time value cannot be used.
        server = new HttpsStandIn(Function.KEY_VERSION) {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"time\": \"now\"}");
            }
        }.start();
        Activity1Info info = scanStep("true");
        // The time-service error is shown, but scanning still works, and the stored date falls
        // back to today's date.
        assertEquals("Ошибка работы с сервисом точного времени", message().split(":")[0]);
        scanned(info, Activity.RESULT_OK, "A1");
        click(info, R.id.llBtnNext);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), function.getStringResource(info, Function.KEY_CREATE_DATE));

        // With no server the start-up request fails and the generic request error is shown.
        server.stop();
        server = null;
        scanStep("true");
        assertEquals("Ошибка работы с сервером: Проблемы при выполнении запроса", message());

        // With no active network, the offline dialog is shown before any request is made.
        ConnectivityManager connectivity = (ConnectivityManager) info.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        scanStep("true");
        assertEquals("Отсутствует подключение к интернету", message().split(":")[0]);
    }
}
