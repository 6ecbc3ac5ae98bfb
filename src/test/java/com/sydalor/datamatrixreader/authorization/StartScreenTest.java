/*
 * Robolectric tests of ActivityAuthorization0Start. Each test builds the screen, clicks its views
 * and checks the intent it starts or the message it shows. Some tests first start an HttpsStandIn
 * that answers a given version. start() and stopServer() share the server field, which stays null
 * when no version is given, so those tests face an unreachable server.
 */
package com.sydalor.datamatrixreader.authorization;

import static com.sydalor.datamatrixreader.Screens.await;
import static com.sydalor.datamatrixreader.Screens.click;
import static com.sydalor.datamatrixreader.Screens.message;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import com.sydalor.datamatrixreader.R;
import com.sydalor.datamatrixreader.Screens;
import com.sydalor.datamatrixreader.api.Function;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.HttpsStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    private HttpsStandIn server;

    /**
     * Starts the server before the activity is set up, so it is already listening when the screen
     * sends a request.
     */
    private ActivityAuthorization0Start start(String serverVersion) throws Exception {
        if (serverVersion != null) server = new HttpsStandIn(serverVersion).start();
        return Robolectric.buildActivity(ActivityAuthorization0Start.class).setup().get();
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) server.stop();
    }

    @Test
    public void linksSendTheirIntents() throws Exception {
        ActivityAuthorization0Start activity = start(null);
        ResolveInfo dialler = new ResolveInfo();
        dialler.activityInfo = new ActivityInfo();
        dialler.activityInfo.packageName = "dialler";
        dialler.activityInfo.name = "Dial";
        // Registers a handler for exactly this dial intent so that it resolves in Robolectric's
        // package manager. The number must match the one the screen dials.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:88000000000")), dialler);

        click(activity, R.id.llFirm);
        // getNextStartedActivity removes each intent as it is read, so each assertion sees only
        // the intent started by the click just before it.
        assertEquals(Uri.parse("http://company.example"), shadowOf(activity).getNextStartedActivity().getData());
        click(activity, R.id.llPolitica);
        assertEquals(Uri.parse("http://company.example/pd-policy"), shadowOf(activity).getNextStartedActivity().getData());
        click(activity, R.id.llCallNext);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:88000000000", dial.getDataString());
        click(activity, R.id.llVersion);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void sameVersionOpensTheCodeScreenOnFirstStartElseTheUsersScreen() throws Exception {
        // The server reports the app's own Function.KEY_VERSION, so the version check passes.
        ActivityAuthorization0Start activity = start(Function.KEY_VERSION);
        click(activity, R.id.llBtnStart);
        // The intent is peeked rather than taken, so it stays in place for Screens.open.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Screens.open(activity, ActivityAuthorization1Code.class);

        // Stores the first-start flag as the string true. With the flag set, the same click leads
        // to the personal data screen instead of the code screen.
        new Function().setStringResource(activity, Function.KEY_IS_FIRST_START, "true");
        click(activity, R.id.llBtnStart);
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Screens.open(activity, ActivityAuthorization2PersonalData.class);
    }

    @Test
    public void otherVersionShowsTheOutdatedMessage() throws Exception {
        // Version 3 is expected to differ from Function.KEY_VERSION. The split compares only the
        // text before the first colon. No next screen may have been started, and llData stays
        // visible.
        ActivityAuthorization0Start activity = start("3");
        click(activity, R.id.llBtnStart);
        await(() -> message() != null);
        assertEquals("Приложение устарело", message().split(":")[0]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llData).getVisibility());
        assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void unreachableServerShowsTheServerError() throws Exception {
        // No server runs, so the request fails, and the screen must show the server error and hide
        // llProgress again.
        ActivityAuthorization0Start activity = start(null);
        click(activity, R.id.llBtnStart);
        await(() -> message() != null);
        assertEquals("Ошибка работы с сервером: Проблемы при выполнении запроса", message());
        assertEquals(View.GONE, activity.findViewById(R.id.llProgress).getVisibility());
    }

    @Test
    public void offlineShowsTheNoConnectionMessage() throws Exception {
        ActivityAuthorization0Start activity = start(null);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network marks the device as offline. The message is read without await, so
        // it must appear during the click itself.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(activity, R.id.llBtnStart);
        assertEquals("Отсутствует подключение к интернету", message().split(":")[0]);
    }
}
