/*
 * Shared helpers for the Robolectric tests, which talk over real HTTP to the test server at
 * api.example. reset clears that server and the app's static state, so each test starts like a new
 * install. loginUser, startMainOnline and recordSipCalls build common starting points on top of
 * reset. waitFor runs the main looper while background HTTP threads answer, and reflection reaches
 * private statics in AppContext, PortSipSdkHelper and AppManager.
 */
package com.lorlevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.Gson;
import com.lorlevo.app.activity.MainActivity;
import com.lorlevo.app.bean.UserInfo;
import com.lorlevo.app.util.PortSipSdkHelper;
import com.portsip.PortSipSdk;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps for the tests, which run against the server stand-in that .ci/run starts. */
public final class TestSupport {

    /**
     * reset gives the device this Android ID, and the login request sends it as user_id, so each
     * test can expect the same device user.
     */
    public static final String DEVICE_ID = "a1b2c3d4e5f60718";

    private TestSupport() {
    }

    /**
     * Empties the server stand-in and the statics that outlive one test in Robolectric's sandbox,
     * and gives the device its Android ID.
     */
    public static void reset() throws Exception {
        server("/test/reset", "{}");
        setStatic(AppContext.class, "userInfo", null);
        AppContext.userid = null;
        MainActivity.selectNum = 0;
        MainActivity.startapp = true;
        PortSipSdkHelper.isRegisterSuccess = false;
        setStatic(PortSipSdkHelper.class, "portSipSdkHelper", null);
        setStatic(PortSipSdkHelper.class, "sessionId", 0L);
        // The singleton is cleared and then created again at once, so recordSipCalls and the app
        // both attach to the same new helper.
        PortSipSdkHelper.getInstence(RuntimeEnvironment.getApplication());
        ((List<?>) getStatic(AppManager.class, "activityStack")).clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /** Logs the device in on the server and saves the user as MainActivity does. */
    public static UserInfo loginUser() throws Exception {
        // Gson maps the keys of the server's JSON answer onto UserInfo's fields by name.
        UserInfo user = new Gson().fromJson(
                post("https://api.example/user/login", "{\"os\":\"android\",\"user_id\":\"" + DEVICE_ID + "\"}"),
                UserInfo.class);
        AppContext.saveUserInfo(user);
        return user;
    }

    /** Runs the main looper until the condition holds, while the HTTP threads answer. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is measured in wall-clock time because the HTTP answers come on real threads.
        // The looper is idled before each check, so their posted callbacks have run.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            // A short pause gives the HTTP threads time between rounds.
            Thread.sleep(20);
        }
    }

    /** The launcher badge's notification, or null when there is none. */
    public static Notification badge() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Returns the first posted notification; tests treat it as the badge.
        return all.isEmpty() ? null : all.get(0);
    }

    /** A test-only call on the server stand-in (reset, credit, seeding). */
    public static String server(String path, String json) throws Exception {
        return post("https://api.example" + path, json);
    }

    public static String post(String url, String json) throws Exception {
        // No status check is made: for an HTTP error status getInputStream throws an IOException,
        // which fails the calling test.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        // The body is written and its stream closed before getInputStream sends the request and
        // reads the answer.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return read(connection.getInputStream());
    }

    /** A GET on one of the servers, as a page or the test-only state. */
    public static String get(String url) throws Exception {
        return read(new URL(url).openStream());
    }

    private static String read(InputStream stream) throws Exception {
        try (InputStream in = stream) {
            // Reads the stream to its end as UTF-8 text and closes it.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Puts a PortSipSdk that notes each session call it gets ("answerCall 5", "rejectCall 6 486",
     * "hold 5", ...) in PortSipSdkHelper's place; the calls still reach the stand-in. Call it after
     * reset() and before anything sets the SDK up.
     */
    public static List<String> recordSipCalls() throws Exception {
        List<String> calls = new ArrayList<>();
        // Each override adds one line to calls and then delegates to super; sendDtmf records only
        // the session and the code.
        PortSipSdk sdk = new PortSipSdk() {
            @Override
            public long call(String callee, boolean sendSdp, boolean videoCall) {
                calls.add("call " + callee);
                return super.call(callee, sendSdp, videoCall);
            }

            @Override
            public int answerCall(long sessionId, boolean videoCall) {
                calls.add("answerCall " + sessionId);
                return super.answerCall(sessionId, videoCall);
            }

            @Override
            public int rejectCall(long sessionId, int code) {
                calls.add("rejectCall " + sessionId + " " + code);
                return super.rejectCall(sessionId, code);
            }

            @Override
            public int hangUp(long sessionId) {
                calls.add("hangUp " + sessionId);
                return super.hangUp(sessionId);
            }

            @Override
            public int hold(long sessionId) {
                calls.add("hold " + sessionId);
                return super.hold(sessionId);
            }

            @Override
            public int unHold(long sessionId) {
                calls.add("unHold " + sessionId);
                return super.unHold(sessionId);
            }

            @Override
            public int sendDtmf(long sessionId, int dtmfMethod, int code, int durationMs, boolean playTone) {
                calls.add("sendDtmf " + sessionId + " " + code);
                return super.sendDtmf(sessionId, dtmfMethod, code, durationMs, playTone);
            }
        };
        // The helper is set as this SDK's event listener, so it receives the recording SDK's
        // events.
        sdk.setOnPortSIPEvent(PortSipSdkHelper.getInstence(RuntimeEnvironment.getApplication()));
        // Replaces the private static mSipSdk, so code that reads it afterwards uses this
        // recording SDK.
        setStatic(PortSipSdkHelper.class, "mSipSdk", sdk);
        return calls;
    }

    /**
     * Starts the main screen for a logged-in user whose SIP account the alive check reports
     * online. The app sets the SIP engine up at start and registration stops at the licence check;
     * the SIP status is then set online as the alive check does once registered.
     */
    public static MainActivity startMainOnline() throws Exception {
        UserInfo user = loginUser();
        // Set to answer online before the activity starts, so no alive check turns the status
        // offline during the test.
        server("/test/sip-alive", "{\"sipid\":\"" + user.getSip_account() + "\",\"online\":true}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String started = main.getString(com.ixrevia.app5512.R.string.text_init_sip);
        // The text_init_sip toast shows the app has begun setting up SIP; waiting for it keeps
        // updateSipStatus from running before that setup.
        waitFor(() -> ShadowToast.showedToast(started));
        PortSipSdkHelper.updateSipStatus(true);
        return main;
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField throws if the field is renamed, so the test fails early with the
        // field's name.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
