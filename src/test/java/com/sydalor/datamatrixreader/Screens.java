package com.sydalor.datamatrixreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Joins the screens as the system does, and reads what they show. */
public final class Screens {

    /** Starts the screen that parent last asked for with startActivityForResult. */
    public static <T extends Activity> T open(Activity parent, Class<T> type) {
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished child's result back to parent. */
    public static void returnTo(Activity parent, Activity child) {
        assertEquals(true, child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Runs the main looper until done holds, while the screens' request threads work. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The title and message of the latest dialog, as "title: message". */
    public static String message() {
        AlertDialog dialog = dialog();
        if (dialog == null || !dialog.isShowing()) return null;
        return ((TextView) dialog.findViewById(R.id.tvTitle)).getText() + ": "
                + ((TextView) dialog.findViewById(R.id.tvMessage)).getText();
    }

    public static void dismiss() {
        dialog().findViewById(R.id.btnOk).performClick();
    }

    /** Presses Scan on the scan step and hands back the own scanner's result, as ActivityScan does. */
    public static void scanned(Activity scanStep, int resultCode, String code) {
        click(scanStep, R.id.llBtnBarcodeScan);
        Intent scanner = shadowOf(scanStep).getNextStartedActivityForResult().intent;
        shadowOf(scanStep).receiveResult(scanner, resultCode, new Intent().putExtra("result", code));
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
