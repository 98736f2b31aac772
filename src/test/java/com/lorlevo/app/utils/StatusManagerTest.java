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
    public void errorReplyIsRetriedAfterTheWrittenDelaysThenReported() throws Exception {
        // The numbers go into the body unencoded, so an '&' in one splits the form and the server
        // answers that the token does not match (code 0), on every attempt.
        StatusManager manager = new StatusManager(RuntimeEnvironment.getApplication());
        String[] error = {null};
        manager.getContactsStatus(Collections.singletonList(new Contact("Ann", "12&3", "")), new StatusManager.StatusCallback() {
            @Override
            public void onStatusUpdated(Map<String, String> statusMap) {
                error[0] = "updated";
            }

            @Override
            public void onError(String errorMsg) {
                error[0] = errorMsg;
            }
        });

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long delay : new long[] {1000, 2000, 3000, 5000, 8000}) {
            TestSupport.waitFor(() -> looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis() == delay);
            looper.idleFor(Duration.ofMillis(delay));
        }
        TestSupport.waitFor(() -> error[0] != null);
        assertEquals("API错误: token invalid", error[0]);
        assertEquals(5, manager.getRetryCount());
    }
}
