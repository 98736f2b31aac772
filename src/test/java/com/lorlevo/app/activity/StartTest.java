/*
 * Follows app launch. WelcomeActivity requests permissions including READ_PHONE_STATE and is told
 * audio recording was granted. After a 2.2 s wait it starts MainActivity and finishes.
 * MainActivity is then built from that intent and must show its four tab buttons, open on page 0
 * and have the call button.
 */
package com.lorlevo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixrevia.app5512.R;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.widget.ViewPagerSlide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void launcherLeadsToMainScreenWithTabsAndDialPad() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The welcome screen requests permissions during setup; READ_PHONE_STATE must be among
        // those in the latest request.
        assertTrue(Arrays.asList(shadowOf(welcome).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));
        shadowOf(welcome.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Reports the grant with request code 1 and result 0, which is
        // PackageManager.PERMISSION_GRANTED, matching the permission granted on the shadow just
        // above.
        welcome.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
        // The hand-off to the main screen is delayed; 2.2 s of looper time lets it run before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        for (int id : new int[] {R.id.btn_main_meattention, R.id.btn_main_blindchat, R.id.btn_main_radio, R.id.btn_main_chattable}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        assertEquals(0, ((ViewPagerSlide) main.findViewById(R.id.viewPager)).getCurrentItem());
        assertNotNull(main.findViewById(R.id.btn_call));
    }
}
