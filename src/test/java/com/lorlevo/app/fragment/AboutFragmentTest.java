/*
 * Opens AboutFragment inside FragmentHostActivity the way the app does, via
 * FragmentHostActivity.start from a plain caller activity, then follows each row. Licences open
 * another host page, contact opens a dialog whose positive button launches a chat link, and
 * privacy launches a view intent whose path depends on the locale. start() is shared by both tests
 * and builds a fresh host on every call.
 */
package com.lorlevo.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixrevia.app5512.R;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.activity.FragmentHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void showsVersionAndOpensLicencesAndContactChat() {
        FragmentHostActivity about = start();
        assertEquals("Version 1.0 (1)", ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " All rights reserved",
                ((TextView) about.findViewById(R.id.tv_about_copyright)).getText().toString());

        about.findViewById(R.id.layout_about_licenses).performClick();
        Intent licences = shadowOf(about).getNextStartedActivity();
        // The licences row starts another host naming the fragment class in EXTRA_FRAGMENT_CLASS;
        // building it checks that class ends up in fragment_container.
        assertEquals(OpenSourceLicensesFragment.class.getName(), licences.getStringExtra(FragmentHostActivity.EXTRA_FRAGMENT_CLASS));
        FragmentHostActivity page = Robolectric.buildActivity(FragmentHostActivity.class, licences).setup().get();
        assertEquals("Open-source licences", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(OpenSourceLicensesFragment.class,
                page.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());

        about.findViewById(R.id.layout_about_contact).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Contact us", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work queued by the dialog click runs before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://chat.example/contact", shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void privacyPageFollowsTheLanguage() {
        // en and zh-rTW map to their own privacy paths, while fr falls back to the plain path.
        String[][] cases = {{"en", "/privacy/en"}, {"zh-rTW", "/privacy/zh"}, {"fr", "/privacy"}};
        for (String[] c : cases) {
            // Qualifiers change before each start so every fresh host sees the new locale.
            RuntimeEnvironment.setQualifiers(c[0]);
            FragmentHostActivity about = start();
            about.findViewById(R.id.layout_about_privacy).performClick();
            Intent view = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The locale is the assertion message, telling failing cases apart.
            assertEquals(c[0], "https://portal.example" + c[1], view.getDataString());
        }
    }

    private static FragmentHostActivity start() {
        // A plain Activity serves as the caller; its next started intent is the one
        // FragmentHostActivity.start produced.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentHostActivity.start(caller, AboutFragment.class, "About");
        return Robolectric.buildActivity(FragmentHostActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }
}
