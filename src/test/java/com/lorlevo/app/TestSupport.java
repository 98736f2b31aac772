package com.lorlevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.google.gson.Gson;
import com.lorlevo.app.activity.MainActivity;
import com.lorlevo.app.bean.UserInfo;
import com.lorlevo.app.util.PortSipSdkHelper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps for the tests, which run against the server stand-in that .ci/run starts. */
public final class TestSupport {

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
        PortSipSdkHelper.getInstence(RuntimeEnvironment.getApplication());
        ((List<?>) getStatic(AppManager.class, "activityStack")).clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /** Logs the device in on the server and saves the user as MainActivity does. */
    public static UserInfo loginUser() throws Exception {
        UserInfo user = new Gson().fromJson(
                post("https://api.example/user/login", "{\"os\":\"android\",\"user_id\":\"" + DEVICE_ID + "\"}"),
                UserInfo.class);
        AppContext.saveUserInfo(user);
        return user;
    }

    /** Runs the main looper until the condition holds, while the HTTP threads answer. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            Thread.sleep(20);
        }
    }

    /** A test-only call on the server stand-in (reset, credit, seeding). */
    public static String server(String path, String json) throws Exception {
        return post("https://api.example" + path, json);
    }

    public static String post(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString(StandardCharsets.UTF_8);
        }
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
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
