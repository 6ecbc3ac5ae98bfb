/*
 * Checks how Activity0Start resumes a saved request from KEY_LAST_SCREEN and reacts to its child
 * screens' results. Each test seeds preferences, builds the menu, and answers whatever screen the
 * menu started for a result.
 */
package com.sydalor.datamatrixreader.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sydalor.datamatrixreader.R;
import com.sydalor.datamatrixreader.Screens;
import com.sydalor.datamatrixreader.api.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private final Function function = new Function();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The preferences are written before the menu is built so its onCreate sees them: the request
     * flag, the saved step, and one saved code "A1".
     */
    private Activity0Start menuWithSavedStep(String step) {
        function.setStringResource(context, Function.KEY_IS_FIRST_REQUEST, "true");
        function.setStringResource(context, Function.KEY_LAST_SCREEN, step);
        function.setStringResource(context, Function.KEY_BARECODE_ITEMS, "A1");
        return Robolectric.buildActivity(Activity0Start.class).setup().get();
    }

    /**
     * Asserts that the next screen started for a result is step, then returns resultCode to the
     * menu with no data intent.
     */
    private void answer(Activity0Start menu, Class<? extends Activity> step, int resultCode) {
        Intent started = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(step.getName(), started.getComponent().getClassName());
        shadowOf(menu).receiveResult(started, resultCode, null);
    }

    @Test
    public void savedSendStepResumesAndItsBackReopensTheScanStep() {
        Activity0Start menu = menuWithSavedStep("1");
        // Step "1" opens the send step at once. Cancelling it reopens the scan step with isStart
        // "false" and keeps the saved code "A1".
        answer(menu, Activity2SendData.class, Activity.RESULT_CANCELED);
        Intent scan = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(Activity1Info.class.getName(), scan.getComponent().getClassName());
        assertEquals("false", scan.getStringExtra("isStart"));
        assertEquals("A1", function.getStringResource(context, Function.KEY_BARECODE_ITEMS));
    }

    @Test
    public void savedScanStepWaitsForCreate() {
        Activity0Start menu = menuWithSavedStep("0");
        // A saved step "0" starts nothing by itself; the scan step opens only on Create, and
        // cancelling it starts nothing more.
        assertEquals(null, shadowOf(menu).getNextStartedActivityForResult());
        Screens.click(menu, R.id.llBtnCreate);
        answer(menu, Activity1Info.class, Activity.RESULT_CANCELED);
        assertEquals(null, shadowOf(menu).getNextStartedActivityForResult());
    }

    @Test
    public void exitOrDoneClearsTheSavedRequest() {
        // Each pair is {saved step, result code}. Result 123 from either step, and RESULT_OK from
        // the send step, all reset the step to "0" and the codes to "false" and start no further
        // screen.
        int[][] cases = {{1, 123}, {1, Activity.RESULT_OK}, {0, 123}};
        for (int[] c : cases) {
            Activity0Start menu = menuWithSavedStep(String.valueOf(c[0]));
            if (c[0] == 0) Screens.click(menu, R.id.llBtnCreate);
            answer(menu, c[0] == 1 ? Activity2SendData.class : Activity1Info.class, c[1]);
            assertEquals("0", function.getStringResource(context, Function.KEY_LAST_SCREEN));
            assertEquals("false", function.getStringResource(context, Function.KEY_BARECODE_ITEMS));
            assertEquals(null, shadowOf(menu).getNextStartedActivityForResult());
        }
    }
}
