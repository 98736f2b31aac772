/*
 * Opens OpPerformanceFragment in FragmentHostActivity and checks that it loads the operator
 * performance page for the stored op_number, with embedded=1 and a lang parameter. It then checks
 * that a failed load leaves the error view showing and the WebView hidden, reusing
 * OpRealtimeFragmentTest.failLoad to replay the WebView callbacks.
 */
package com.lorlevo.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.ixrevia.app5512.R;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.activity.FragmentHostActivity;
import com.lorlevo.app.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpPerformanceFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void opensThePerformancePageForTheOpNumber() {
        PreferenceUtils.setString("op_number", "80861001");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentHostActivity.start(caller, OpPerformanceFragment.class, "Performance");
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        WebView webView = host.findViewById(R.id.webview);
        // lang follows the default test locale, en.
        assertEquals("https://portal.example/op/performance?op_number=80861001&embedded=1&lang=en",
                shadowOf(webView).getLastLoadedUrl());

        // A failed load keeps the error view after the page finishes.
        OpRealtimeFragmentTest.failLoad(webView);
        assertEquals(View.VISIBLE, host.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
    }
}
