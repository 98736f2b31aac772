/*
 * Robolectric tests of StatusManager against the fake status endpoint. The first checks that a
 * number containing a plus sign and a space still gets its status back. The second checks that an
 * error reply is retried after delays of 1, 2, 3, 5 and 8 seconds before onError reports it, with
 * the retry count back at 0. Results are captured in a one-slot array and awaited, because replies
 * arrive asynchronously.
 */
package com.lorlevo.app.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.lorlevo.app.TestSupport;
import com.lorlevo.app.model.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatusManagerTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void numbersWithReservedFormCharactersGetTheirStatus() throws Exception {
        // "+" and space change meaning in form encoding, so the number must reach the server
        // intact for the reply to match "+886 912"; op_stat Y is expected to map to Online.
        TestSupport.server("/test/status", "{\"opid\":\"+886 912\",\"op_stat\":\"Y\"}");
        String[] result = {null};
        new StatusManager(RuntimeEnvironment.getApplication()).getContactStatus("+886 912", callback(result));
        TestSupport.waitFor(() -> result[0] != null);
        // This is the map's toString form: one entry, keyed by the number, with the value Online.
        assertEquals("{+886 912=Online}", result[0]);
    }

    @Test
    public void errorReplyIsRetriedAfterTheWrittenDelaysThenReported() throws Exception {
        TestSupport.server("/test/status", "{\"error\":\"busy\"}");
        StatusManager manager = new StatusManager(RuntimeEnvironment.getApplication());
        String[] error = {null};
        manager.getContactsStatus(Collections.singletonList(new Contact("Ann", "123", "")), callback(error));

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // For each delay, wait until the next main-looper task is due exactly that far ahead, then
        // advance the clock by that amount to fire the retry. That is five retries and 19,000 ms
        // of fake time in all, and a different delay keeps waitFor from succeeding.
        for (long delay : new long[] {1000, 2000, 3000, 5000, 8000}) {
            TestSupport.waitFor(() -> looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis() == delay);
            looper.idleFor(Duration.ofMillis(delay));
        }
        TestSupport.waitFor(() -> error[0] != null);
        // The reported message is a fixed prefix followed by the server's error value, busy.
        assertEquals("API错误: busy", error[0]);
        // After the last retry the count is reset to 0.
        assertEquals(0, manager.getRetryCount());
    }

    /**
     * Both callbacks write into the same slot: a status map as its toString form, or the error
     * message.
     */
    private static StatusManager.StatusCallback callback(String[] result) {
        return new StatusManager.StatusCallback() {
            @Override
            public void onStatusUpdated(Map<String, String> statusMap) {
                result[0] = statusMap.toString();
            }

            @Override
            public void onError(String errorMsg) {
                result[0] = errorMsg;
            }
        };
    }
}
