/*
 * Walks the sign-in chain started from ActivityAuthorization0Start. When KEY_IS_FIRST_START is not
 * "true", Start opens the access-code screen; otherwise it opens the saved-users screen,
 * ActivityAuthorization2PersonalData. The users screen adds, validates, checks, picks and deletes
 * entries in KEY_ALL_USERS, stored as "|"-separated records of ","-separated fields. When the
 * users screen returns, Start asks for missing permissions and opens the main menu only once all
 * are granted. Each test runs against a fresh HttpsStandIn that accepts "123456", and server
 * failures come from stopping it or replacing its dispatch.
 */
package com.sydalor.datamatrixreader.authorization;

import static com.sydalor.datamatrixreader.Screens.await;
import static com.sydalor.datamatrixreader.Screens.click;
import static com.sydalor.datamatrixreader.Screens.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sydalor.datamatrixreader.R;
import com.sydalor.datamatrixreader.Screens;
import com.sydalor.datamatrixreader.activities.Activity0Start;
import com.sydalor.datamatrixreader.api.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import standin.HttpsStandIn;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The permissions Start requests, in the order the request is asserted to hold them.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Function function = new Function();
    private HttpsStandIn server;
    private ActivityAuthorization0Start start;

    @Before
    public void startServer() throws Exception {
        // A new server that accepts "123456" for each test, with the start screen built after it.
        server = new HttpsStandIn(Function.KEY_VERSION, "123456").start();
        start = Robolectric.buildActivity(ActivityAuthorization0Start.class).setup().get();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private <T extends Activity> T pressStart(Class<T> next) throws Exception {
        click(start, R.id.llBtnStart);
        // Start opens its next screen asynchronously, so the test polls until a screen has been
        // started before opening it.
        await(() -> shadowOf(start).peekNextStartedActivityForResult() != null);
        return Screens.open(start, next);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Types the personal or access code, presses Next and waits for the server's answer. */
    private static void submitCode(Activity activity, String code) throws Exception {
        type(activity, R.id.etCode, code);
        click(activity, R.id.llBtnNext);
        // Success finishes the screen and failure shows a dialog; either ends the wait.
        await(() -> activity.isFinishing() || message() != null);
    }

    @Test
    public void firstStartCodeIsCheckedThenTheUsersScreenOpens() throws Exception {
        ActivityAuthorization1Code code = pressStart(ActivityAuthorization1Code.class);
        // An empty field gives the input error and sends no request.
        click(code, R.id.llBtnNext);
        assertEquals("Ошибка ввода данных: Указаны не все данные", message());
        Screens.dismiss();

        // A code the server rejects gives the access-code error and clears the field.
        submitCode(code, "999999");
        assertEquals("Ошибка кода доступа", message().split(":")[0]);
        assertEquals("", text(code, R.id.etCode));
        Screens.dismiss();

        // The accepted code stores "true" and returns OK, and Start then opens the users screen.
        submitCode(code, "123456");
        assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
        Screens.returnTo(start, code);
        assertEquals("true", function.getStringResource(start, Function.KEY_IS_FIRST_START));
        Screens.open(start, ActivityAuthorization2PersonalData.class);
    }

    @Test
    public void codeScreenFailuresAndBack() throws Exception {
        ActivityAuthorization1Code code = pressStart(ActivityAuthorization1Code.class);
        // With the server stopped, the request fails with the fixed request-error text.
        server.stop();
        submitCode(code, "123456");
        assertEquals("Ошибка работы с сервером: Проблемы при выполнении запроса", message());

        code.findViewById(R.id.ivBack).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(code).getResultCode());
        Screens.returnTo(start, code);
        // Cancelling brings Start's data panel back and leaves the flag at "false".
        assertEquals(View.VISIBLE, start.findViewById(R.id.llData).getVisibility());
        assertEquals("false", function.getStringResource(start, Function.KEY_IS_FIRST_START));
    }

    @Test
    public void newUserIsSavedCheckedAndTheMainMenuOpens() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The stored "true" makes Start skip the code screen, and the granted permissions let it
        // go straight to the menu.
        function.setStringResource(start, Function.KEY_IS_FIRST_START, "true");
        ActivityAuthorization2PersonalData users = pressStart(ActivityAuthorization2PersonalData.class);
        // New User reveals the entry form in scrollView.
        click(users, R.id.llBtnNewUser);
        assertEquals(View.VISIBLE, users.findViewById(R.id.scrollView).getVisibility());

        type(users, R.id.etLastname, "Иванов");
        type(users, R.id.etCode, "123456");
        // A missing first name is refused before any request.
        click(users, R.id.llBtnNext);
        assertEquals("Ошибка ввода данных: Указаны не все данные", message());
        Screens.dismiss();

        // A name containing "|", the separator between saved users in KEY_ALL_USERS, is refused
        // with an input error.
        type(users, R.id.etName, "Иван|Сидоров");
        type(users, R.id.etCode, "123456");
        click(users, R.id.llBtnNext);
        assertEquals("Ошибка ввода данных", message().split(":")[0]);
        Screens.dismiss();

        type(users, R.id.etName, "Иван");
        // A 5-digit code is refused by the six-digit rule, and the field is cleared.
        type(users, R.id.etCode, "12345");
        click(users, R.id.llBtnNext);
        assertEquals("Ошибка ввода данных: Персональный код состоит из 6 цифр", message());
        assertEquals("", text(users, R.id.etCode));
        Screens.dismiss();

        submitCode(users, "123456");
        assertEquals(Activity.RESULT_OK, shadowOf(users).getResultCode());
        // The new user is saved as last name, name, code, then "false,false" for the two remaining
        // fields, and the name and code are also stored under their own keys.
        assertEquals("Иванов,Иван,123456,false,false", function.getStringResource(users, Function.KEY_ALL_USERS));
        assertEquals("Иван", function.getStringResource(users, Function.KEY_NAME));
        assertEquals("123456", function.getStringResource(users, Function.KEY_PERSONAL_CODE));

        Screens.returnTo(start, users);
        // No log message contains the personal code.
        assertEquals(false, ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("123456")));
        // The menu is started with a plain startActivity, not for a result.
        assertEquals(Activity0Start.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownOrUncheckedCodeKeepsTheUsersScreen() throws Exception {
        ActivityAuthorization2PersonalData users = Robolectric.buildActivity(ActivityAuthorization2PersonalData.class).setup().get();
        click(users, R.id.llBtnNewUser);
        type(users, R.id.etLastname, "Петров");
        type(users, R.id.etName, "Пётр");
        // A code unknown to the server gives the personal-code error and clears the field.
        submitCode(users, "654321");
        assertEquals("Ошибка персонального кода", message().split(":")[0]);
        assertEquals("", text(users, R.id.etCode));
        Screens.dismiss();

        server.stop();
        // With the server down, the request error keeps the screen open.
        submitCode(users, "123456");
        assertEquals("Ошибка работы с сервером: Проблемы при выполнении запроса", message());
        assertEquals(false, users.isFinishing());

        // Back cancels, and no user has been saved ("false").
        users.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(users).getResultCode());
        assertEquals("false", function.getStringResource(users, Function.KEY_ALL_USERS));
    }

    @Test
    public void anUnexpectedAnswerReleasesTheCodeAndUsersScreens() throws Exception {
        server.stop();
        // A 502 reply is neither acceptance nor rejection, so both screens show their "checking"
        // server error and restore the data panel.
        server = new HttpsStandIn(Function.KEY_VERSION) {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(502).setBody("Bad Gateway");
            }
        }.start();
        ActivityAuthorization1Code code = Robolectric.buildActivity(ActivityAuthorization1Code.class).setup().get();
        submitCode(code, "123456");
        assertEquals("Ошибка работы с сервером: Проблемы при проверке кода доступа", message());
        assertEquals(View.VISIBLE, code.findViewById(R.id.llData).getVisibility());
        Screens.dismiss();

        ActivityAuthorization2PersonalData users = Robolectric.buildActivity(ActivityAuthorization2PersonalData.class).setup().get();
        click(users, R.id.llBtnNewUser);
        type(users, R.id.etLastname, "Петров");
        type(users, R.id.etName, "Пётр");
        submitCode(users, "123456");
        assertEquals("Ошибка работы с сервером: Проблемы при проверке персонального кода", message());
        assertEquals(View.VISIBLE, users.findViewById(R.id.llData).getVisibility());
    }

    @Test
    public void savedUsersAreListedChosenAndDeleted() throws Exception {
        // Two saved users. The second has a login and password in place of "false,false", and only
        // its row shows tvCMExpert.
        function.setStringResource(start, Function.KEY_ALL_USERS, "Иванов,Иван,123456,false,false|Петров,Пётр,654321,login,pass");
        ActivityAuthorization2PersonalData users = Robolectric.buildActivity(ActivityAuthorization2PersonalData.class).setup().get();
        ListView list = users.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, second.findViewById(R.id.tvCMExpert).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.tvCMExpert).getVisibility());

        // Deleting the first row shrinks the list and rewrites KEY_ALL_USERS without that user.
        list.getAdapter().getView(0, null, list).findViewById(R.id.llDelete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Петров,Пётр,654321,login,pass", function.getStringResource(users, Function.KEY_ALL_USERS));

        // Choosing a row copies its fields into the separate keys and finishes with RESULT_OK.
        list.getAdapter().getView(0, null, list).findViewById(R.id.llData).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(users).getResultCode());
        assertEquals("Петров", function.getStringResource(users, Function.KEY_LASTNAME));
        assertEquals("654321", function.getStringResource(users, Function.KEY_PERSONAL_CODE));
        assertEquals("login", function.getStringResource(users, Function.KEY_CME_LOGIN));
        assertEquals("pass", function.getStringResource(users, Function.KEY_CME_PASSWORD));
    }

    @Test
    public void missingPermissionsAreAskedForAndADenialKeepsTheStartScreen() throws Exception {
        function.setStringResource(start, Function.KEY_IS_FIRST_START, "true");
        function.setStringResource(start, Function.KEY_ALL_USERS, "Иванов,Иван,123456,false,false");
        ActivityAuthorization2PersonalData users = pressStart(ActivityAuthorization2PersonalData.class);
        ListView list = users.findViewById(R.id.listView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.llData).performClick();
        // Returning a chosen user to Start without granted permissions shows the permissions
        // dialog and then the request.
        Screens.returnTo(start, users);

        assertEquals("Разрешения", message().split(":")[0]);
        Screens.dismiss();
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        shadowOf(start).clearNextStartedActivities();

        int granted = PackageManager.PERMISSION_GRANTED;
        // One denial starts nothing and keeps Start's data panel visible.
        start.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{granted, PackageManager.PERMISSION_DENIED, granted});
        assertEquals(null, shadowOf(start).getNextStartedActivity());
        assertEquals(View.VISIBLE, start.findViewById(R.id.llData).getVisibility());

        // When all three are granted, the main menu opens.
        start.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{granted, granted, granted});
        assertEquals(Activity0Start.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
