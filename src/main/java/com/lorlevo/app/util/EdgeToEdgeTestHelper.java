/*
 * Inspects an activity's window and reports how its system bars are set up, reading bar colors,
 * bar heights from EdgeToEdgeHelper, the decor view's system UI visibility flags and whether an
 * insets controller can be obtained. testEdgeToEdgeSetup checks null input, then runs the four
 * private checks in a fixed order between header and footer log lines.
 * validateEdgeToEdgeImplementation turns the same kinds of checks into one pass or fail result,
 * and getEdgeToEdgeSummary returns the readings as text. None of the methods set colors, flags or
 * padding; the only shared state is the log tag.
 */
package com.lorlevo.app.util;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Test helper to verify Edge-to-Edge implementation
 */
public class EdgeToEdgeTestHelper {
    /**
     * Every log line in this class uses this tag, so filtering on it shows the full test output.
     */
    private static final String TAG = "EdgeToEdgeTest";

    /**
     * Test and log current edge-to-edge setup
     */
    public static void testEdgeToEdgeSetup(Activity activity) {
        // A null activity or window logs an error and stops before any check runs.
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            return;
        }

        Window window = activity.getWindow();
        if (window == null) {
            Log.e(TAG, "Window is null");
            return;
        }

        Log.d(TAG, "=== Edge-to-Edge Test Results ===");
        Log.d(TAG, "Android Version: " + Build.VERSION.SDK_INT);
        Log.d(TAG, "Edge-to-Edge Supported: " + EdgeToEdgeHelper.isEdgeToEdgeSupported());
        
        // Test status bar
        testStatusBarSetup(activity, window);
        
        // Test navigation bar
        testNavigationBarSetup(activity, window);
        
        // Test system UI flags
        testSystemUIFlags(window);
        
        // Test WindowInsetsController (Android 11+)
        testWindowInsetsController(window);
        
        Log.d(TAG, "=== Test Complete ===");
    }

    private static void testStatusBarSetup(Activity activity, Window window) {
        Log.d(TAG, "--- Status Bar Test ---");
        
        int statusBarColor = window.getStatusBarColor();
        // The color is a packed ARGB int, so fully transparent (0) prints as "#0", while opaque
        // black prints as "#ff000000".
        Log.d(TAG, "Status Bar Color: #" + Integer.toHexString(statusBarColor));
        
        // This may be an estimate rather than the system value: when the system resource is
        // missing or taller than 100dp, the helper returns 24dp, for example 48px at density 2.0.
        int statusBarHeight = EdgeToEdgeHelper.getStatusBarHeight(activity);
        Log.d(TAG, "Status Bar Height: " + statusBarHeight + "px");
        
        // Transparency is only judged on API 30+, because on older versions enableEdgeToEdge sets
        // the status bar to black, so a non-zero color there is expected. Color.TRANSPARENT is 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Check if status bar is transparent
            if (statusBarColor == 0) {
                Log.d(TAG, "✓ Status bar is transparent (correct for edge-to-edge)");
            } else {
                Log.w(TAG, "⚠ Status bar is not transparent: " + statusBarColor);
            }
        }
    }

    private static void testNavigationBarSetup(Activity activity, Window window) {
        Log.d(TAG, "--- Navigation Bar Test ---");
        
        int navigationBarColor = window.getNavigationBarColor();
        Log.d(TAG, "Navigation Bar Color: #" + Integer.toHexString(navigationBarColor));
        
        int navigationBarHeight = EdgeToEdgeHelper.getNavigationBarHeight(activity);
        Log.d(TAG, "Navigation Bar Height: " + navigationBarHeight + "px");
        
        // This reads the same dimen resource again, so it is true exactly when the height logged
        // above is greater than 0.
        boolean hasNavigationBar = EdgeToEdgeHelper.hasNavigationBar(activity);
        Log.d(TAG, "Has Navigation Bar: " + hasNavigationBar);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Check if navigation bar is transparent
            if (navigationBarColor == 0) {
                Log.d(TAG, "✓ Navigation bar is transparent (correct for edge-to-edge)");
            } else {
                Log.w(TAG, "⚠ Navigation bar is not transparent: " + navigationBarColor);
            }
        }
    }

    private static void testSystemUIFlags(Window window) {
        Log.d(TAG, "--- System UI Flags Test ---");
        
        int flags = window.getDecorView().getSystemUiVisibility();
        // The binary string drops leading zeros, so bit positions are counted from the right end.
        Log.d(TAG, "System UI Visibility: " + Integer.toBinaryString(flags));
        
        // Check specific flags
        boolean layoutStable = (flags & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) != 0;
        boolean layoutHideNav = (flags & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0;
        boolean layoutFullscreen = (flags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
        // The light status bar flag is logged for information only and does not affect the pass or
        // fail message below.
        boolean lightStatusBar = (flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
        
        Log.d(TAG, "LAYOUT_STABLE: " + layoutStable);
        Log.d(TAG, "LAYOUT_HIDE_NAVIGATION: " + layoutHideNav);
        Log.d(TAG, "LAYOUT_FULLSCREEN: " + layoutFullscreen);
        Log.d(TAG, "LIGHT_STATUS_BAR: " + lightStatusBar);
        
        // Of the helper's shown methods, only setupSystemUIVisibility sets these three flags, and
        // it sets the same flags on every API level. The enableEdgeToEdge methods alone leave this
        // check warning.
        if (layoutStable && layoutHideNav && layoutFullscreen) {
            Log.d(TAG, "✓ Edge-to-edge flags are correctly set");
        } else {
            Log.w(TAG, "⚠ Edge-to-edge flags are not properly set");
        }
    }

    private static void testWindowInsetsController(Window window) {
        Log.d(TAG, "--- WindowInsetsController Test ---");
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Only checks that a controller is returned; the light-bar appearance it holds is not
            // read.
            WindowInsetsControllerCompat windowInsetsController = 
                WindowCompat.getInsetsController(window, window.getDecorView());
            
            if (windowInsetsController != null) {
                Log.d(TAG, "✓ WindowInsetsController is available");
                Log.d(TAG, "WindowInsetsController is properly initialized");
            } else {
                Log.e(TAG, "✗ WindowInsetsController is null");
            }
        } else {
            Log.d(TAG, "WindowInsetsController not available on this Android version");
        }
    }

    /**
     * Validate that edge-to-edge is properly implemented
     */
    public static boolean validateEdgeToEdgeImplementation(Activity activity) {
        if (activity == null) return false;
        
        Window window = activity.getWindow();
        if (window == null) return false;
        
        // Failed checks clear this flag but do not return early, so every problem is logged. For
        // example, on API 30 a black status bar together with missing flags logs two warnings and
        // returns false.
        boolean isValid = true;
        
        // Check Android version support
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Check transparent status bar
            int statusBarColor = window.getStatusBarColor();
            if (statusBarColor != 0) {
                Log.w(TAG, "Status bar should be transparent on Android 11+");
                isValid = false;
            }
            
            // Check transparent navigation bar
            int navigationBarColor = window.getNavigationBarColor();
            if (navigationBarColor != 0) {
                Log.w(TAG, "Navigation bar should be transparent on Android 11+");
                isValid = false;
            }
        }
        
        // Check system UI flags
        int flags = window.getDecorView().getSystemUiVisibility();
        // Unlike the color checks, this flag check runs on every API level, so older devices pass
        // only if the layout flags are set.
        boolean hasRequiredFlags = (flags & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) != 0 &&
                                 (flags & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0 &&
                                 (flags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
        
        if (!hasRequiredFlags) {
            Log.w(TAG, "Required system UI flags are not set");
            isValid = false;
        }
        
        Log.d(TAG, "Edge-to-edge implementation validation: " + (isValid ? "PASS" : "FAIL"));
        return isValid;
    }

        /**
         * Get edge-to-edge status summary
         */
        public static String getEdgeToEdgeSummary(Activity activity) {
                // Bad input returns a message string rather than null, so callers always get text
                // to display or log.
                if (activity == null) return "Activity is null";

                Window window = activity.getWindow();
                if (window == null) return "Window is null";

                StringBuilder summary = new StringBuilder();
                summary.append("Edge-to-Edge Summary:\n");
                summary.append("Android Version: ").append(Build.VERSION.SDK_INT).append("\n");
                summary.append("Status Bar Color: #").append(Integer.toHexString(window.getStatusBarColor())).append("\n");
                summary.append("Navigation Bar Color: #").append(Integer.toHexString(window.getNavigationBarColor())).append("\n");
                // Each helper call reads the resources again, and hasNavigationBar repeats the
                // navigation bar lookup made on the line below.
                summary.append("Status Bar Height: ").append(EdgeToEdgeHelper.getStatusBarHeight(activity)).append("px\n");
                summary.append("Navigation Bar Height: ").append(EdgeToEdgeHelper.getNavigationBarHeight(activity)).append("px\n");
                summary.append("Has Navigation Bar: ").append(EdgeToEdgeHelper.hasNavigationBar(activity)).append("\n");
                summary.append("Edge-to-Edge Supported: ").append(EdgeToEdgeHelper.isEdgeToEdgeSupported()).append("\n");

                return summary.toString();
        }
}
