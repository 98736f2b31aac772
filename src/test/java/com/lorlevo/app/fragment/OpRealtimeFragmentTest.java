/*
 * Tests OpRealtimeFragment, which builds a portal URL from the op_number preference and loads it
 * in a WebView, switching among loading, error and page views. With no op_number it shows the
 * error and loads nothing, and the retry button reads the preference again. failLoad replays the
 * WebViewClient callbacks for a failed main document, so error handling can be checked both here
 * and in OpPerformanceFragmentTest.
 */
package com.lorlevo.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixrevia.app5512.R;
import com.lorlevo.app.TestSupport;
import com.lorlevo.app.activity.FragmentHostActivity;
import com.lorlevo.app.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class OpRealtimeFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void opensTheRealtimePageForTheOpNumber() {
        // Spaces around the stored number are trimmed before it goes into the URL.
        PreferenceUtils.setString("op_number", " 80861001 ");
        FragmentHostActivity host = start();
        assertEquals("Realtime", ((TextView) host.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("https://portal.example/op/realtime?op_number=80861001&embedded=1&lang=en",
                shadowOf((WebView) host.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void withoutOpNumberShowsTheErrorAndRetryReadsItAgain() {
        FragmentHostActivity host = start();
        WebView webView = host.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, host.findViewById(R.id.error_layout).getVisibility());
        // Nothing is loaded while no op number exists.
        assertNull(shadowOf(webView).getLastLoadedUrl());

        PreferenceUtils.setString("op_number", "80861002");
        host.findViewById(R.id.btn_retry).performClick();
        // Retry shows the loading view and loads with the newly stored number.
        assertEquals(View.VISIBLE, host.findViewById(R.id.loading_layout).getVisibility());
        assertEquals("https://portal.example/op/realtime?op_number=80861002&embedded=1&lang=en",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void failedLoadKeepsTheErrorViewAfterThePageFinishes() {
        PreferenceUtils.setString("op_number", "80861001");
        FragmentHostActivity host = start();
        WebView webView = host.findViewById(R.id.webview);
        failLoad(webView);
        assertEquals(View.VISIBLE, host.findViewById(R.id.error_layout).getVisibility());
        // Finishing after an error must not bring the page back: the error stays visible and the
        // WebView stays gone.
        assertEquals(View.GONE, webView.getVisibility());
    }

    /** The client's callbacks for a main document that fails: started, error, then finished. */
    static void failLoad(WebView webView) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = shadowOf(webView).getLastLoadedUrl();
        // Order matters: the error arrives between started and finished, as for a real failed
        // load.
        client.onPageStarted(webView, url, null);
        // The request proxy answers true to every call, so isForMainFrame is true and the error
        // counts as the main document's; the error object itself is null.
        client.onReceivedError(webView, (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> true), null);
        client.onPageFinished(webView, url);
    }

    /**
     * Starts the fragment through FragmentHostActivity.start with the title Realtime and builds
     * the host from the caller's next intent.
     */
    private static FragmentHostActivity start() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentHostActivity.start(caller, OpRealtimeFragment.class, "Realtime");
        return Robolectric.buildActivity(FragmentHostActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }
}
