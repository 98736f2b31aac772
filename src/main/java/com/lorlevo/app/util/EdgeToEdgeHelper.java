package com.lorlevo.app.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Helper class for implementing Edge-to-Edge (Full Screen) experience
 */
public class EdgeToEdgeHelper {

    /**
     * Enable Edge-to-Edge mode for an activity
     */
    public static void enableEdgeToEdge(Activity activity) {
        if (activity == null) return;
        
        Window window = activity.getWindow();
        if (window == null) return;

        // For Android 11+ (API 30+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Enable edge-to-edge
            WindowCompat.setDecorFitsSystemWindows(window, false);
            
            // Make status bar and navigation bar transparent
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            
            // Use light system bar icons (no light bar appearance)
            WindowInsetsControllerCompat windowInsetsController = 
                WindowCompat.getInsetsController(window, window.getDecorView());
            if (windowInsetsController != null) {
                windowInsetsController.setAppearanceLightStatusBars(false);
                windowInsetsController.setAppearanceLightNavigationBars(false);
            }
        } else {
            // For older Android versions, use system UI visibility flags
            window.setStatusBarColor(Color.BLACK);
            // Below API 30 setDecorFitsSystemWindows is not called and the status bar is set to
            // opaque black. Only the light-status flag is cleared; the light-navigation appearance
            // is left as it was.
            window.setNavigationBarColor(Color.TRANSPARENT);
            
            // Clear the light status bar flag
            window.getDecorView().setSystemUiVisibility(
                window.getDecorView().getSystemUiVisibility() & 
                ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Enable Edge-to-Edge mode with custom colors
     */
    public static void enableEdgeToEdge(Activity activity, int statusBarColor, int navigationBarColor, 
                                      boolean lightStatusBar, boolean lightNavigationBar) {
        if (activity == null) return;
        
        Window window = activity.getWindow();
        if (window == null) return;

        // For Android 11+ (API 30+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Enable edge-to-edge
            WindowCompat.setDecorFitsSystemWindows(window, false);
            
            // Set custom colors
            window.setStatusBarColor(statusBarColor);
            window.setNavigationBarColor(navigationBarColor);
            
            // Set light status bar appearance
            WindowInsetsControllerCompat windowInsetsController = 
                WindowCompat.getInsetsController(window, window.getDecorView());
            if (windowInsetsController != null) {
                windowInsetsController.setAppearanceLightStatusBars(lightStatusBar);
                windowInsetsController.setAppearanceLightNavigationBars(lightNavigationBar);
            }
        } else {
            // For older Android versions
            window.setStatusBarColor(statusBarColor);
            // Below API 30 lightNavigationBar is not applied. Only the status-bar flag is updated,
            // and the read-modify-write on flags keeps every other visibility bit.
            window.setNavigationBarColor(navigationBarColor);
            
            int flags = window.getDecorView().getSystemUiVisibility();
            if (lightStatusBar) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Setup system UI visibility for full screen experience
     */
    public static void setupSystemUIVisibility(Activity activity) {
        if (activity == null) return;
        
        Window window = activity.getWindow();
        if (window == null) return;

        // Both branches assign the same three flags and replace the whole visibility value. A
        // light-status flag set earlier by enableEdgeToEdge is therefore cleared, so call this
        // first if that flag must survive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // For Android 11+
            window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        } else {
            // For older versions
            window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }

    /**
     * Check if edge-to-edge is supported on current device
     */
    public static boolean isEdgeToEdgeSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Get status bar height in pixels
     */
    public static int getStatusBarHeight(Activity activity) {
        if (activity == null) return 0;
        
        // Try to get system status bar height first
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is missing, which leads to the 24dp fallback
        // below.
        if (resourceId > 0) {
            int systemHeight = activity.getResources().getDimensionPixelSize(resourceId);
            
            // Log the system height for debugging
            android.util.Log.d("EdgeToEdgeHelper", "System status bar height: " + systemHeight + "px");
            
            // If system height is reasonable, use it
            if (systemHeight <= 100 * activity.getResources().getDisplayMetrics().density) { // Reasonable status bar height
                // The 100 limit is in dp. At density 3.0 a 120px height is kept, while 330px is
                // replaced by 24dp = 72px. A resource height of 0 is returned as 0.
                return systemHeight;
            }
            
            // If system height is too large, use estimated value
            android.util.Log.w("EdgeToEdgeHelper", "System status bar height too large, using estimated value");
            int estimatedHeight = (int) (24 * activity.getResources().getDisplayMetrics().density);
            android.util.Log.d("EdgeToEdgeHelper", "Estimated status bar height: " + estimatedHeight + "px");
            return estimatedHeight;
        }
        
        // Fallback: use a reasonable default (24dp converted to pixels)
        int defaultHeight = (int) (24 * activity.getResources().getDisplayMetrics().density);
        // The cast truncates: at density 2.625, 24dp gives 63.0, so 63px.
        android.util.Log.d("EdgeToEdgeHelper", "Using default status bar height: " + defaultHeight + "px");
        return defaultHeight;
    }

    /**
     * Get navigation bar height in pixels
     */
    public static int getNavigationBarHeight(Activity activity) {
        if (activity == null) return 0;
        
        // Only the dimension resource is read, not the window's current insets. Returns 0 when the
        // resource is missing.
        int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        
        return 0;
    }

    /**
     * Check if the system defines a non-zero navigation bar height
     */
    public static boolean hasNavigationBar(Activity activity) {
        // True only when the dimension resource exists and is non-zero.
        return getNavigationBarHeight(activity) > 0;
    }

    /**
     * Add status bar padding to a view
     */
    public static void addStatusBarPadding(Activity activity, View view) {
        if (activity == null || view == null) return;
        
        // Fixed 24dp top padding instead of the system status bar height
        int reasonablePadding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        
        android.util.Log.d("EdgeToEdgeHelper", "Using fixed status bar padding: " + reasonablePadding + "px (24dp)");
        
        // The top padding is always 24dp here, independent of getStatusBarHeight. Only the top is
        // replaced, and repeated calls set rather than add, so padding does not accumulate.
        view.setPadding(view.getPaddingLeft(), reasonablePadding, 
                       view.getPaddingRight(), view.getPaddingBottom());
        
        android.util.Log.d("EdgeToEdgeHelper", "Status bar padding applied successfully");
    }

    /**
     * Add status bar padding to a LinearLayout
     */
    public static void addStatusBarPaddingToLinearLayout(Activity activity, LinearLayout layout) {
        if (activity == null || layout == null) return;
        
        int statusBarHeight = getStatusBarHeight(activity);
        // A height of 0 leaves the existing top padding untouched, unlike addStatusBarPadding,
        // which always overwrites it.
        if (statusBarHeight > 0) {
            layout.setPadding(layout.getPaddingLeft(), statusBarHeight, 
                            layout.getPaddingRight(), layout.getPaddingBottom());
        }
    }

    /**
     * Add status bar padding to a RelativeLayout
     */
    public static void addStatusBarPaddingToRelativeLayout(Activity activity, RelativeLayout layout) {
        if (activity == null || layout == null) return;
        
        int statusBarHeight = getStatusBarHeight(activity);
        if (statusBarHeight > 0) {
            layout.setPadding(layout.getPaddingLeft(), statusBarHeight, 
                            layout.getPaddingRight(), layout.getPaddingBottom());
        }
    }

    /**
     * Add both status bar and navigation bar padding
     */
    public static void addSystemBarsPadding(Activity activity, View view) {
        if (activity == null || view == null) return;
        
        int statusBarHeight = getStatusBarHeight(activity);
        int navigationBarHeight = getNavigationBarHeight(activity);
        
        // Bottom padding is always overwritten. Without a navigation bar resource it becomes 0,
        // discarding any bottom padding the view already had.
        view.setPadding(view.getPaddingLeft(), statusBarHeight, 
                       view.getPaddingRight(), navigationBarHeight);
    }

    /**
     * Create a status bar spacer view
     */
    public static View createStatusBarSpacer(Activity activity) {
        if (activity == null) return null;
        
        int statusBarHeight = getStatusBarHeight(activity);
        // Returns null for a null activity or a zero height, so callers must check before adding
        // the result to a parent.
        if (statusBarHeight <= 0) return null;
        
        View spacer = new View(activity);
        // These are plain ViewGroup.LayoutParams, and the spacer is not attached to any parent
        // here.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
        spacer.setLayoutParams(params);
        spacer.setBackgroundColor(Color.TRANSPARENT);
        
        return spacer;
    }

    /**
     * Remove status bar padding from a view
     */
    public static void removeStatusBarPadding(Activity activity, View view) {
        if (activity == null || view == null) return;
        
        android.util.Log.d("EdgeToEdgeHelper", "Removing status bar padding");
        
        // Sets the top to 0 rather than subtracting a previously added amount, so top padding from
        // the layout itself is lost too.
        view.setPadding(view.getPaddingLeft(), 0, 
                       view.getPaddingRight(), view.getPaddingBottom());
        
        android.util.Log.d("EdgeToEdgeHelper", "Status bar padding removed successfully");
    }

    /**
     * Set custom status bar padding value
     */
    public static void setCustomStatusBarPadding(Activity activity, View view, int paddingPx) {
        if (activity == null || view == null) return;
        
        // Clamp the padding in pixels to the range 0..100
        int maxPadding = 100; // Maximum 100px padding
        int paddingPixels = paddingPx;
        
        // The 0..100 range is in pixels and not scaled by density: 150 becomes 100 and -5 becomes
        // 0. The two checks are disjoint, so their order does not matter.
        if (paddingPixels > maxPadding) {
            android.util.Log.w("EdgeToEdgeHelper", "Custom padding too large: " + paddingPx + "px, limiting to " + maxPadding + "px");
            paddingPixels = maxPadding;
        }
        
        if (paddingPixels < 0) {
            android.util.Log.w("EdgeToEdgeHelper", "Custom padding too small: " + paddingPixels + "px, setting to 0px");
            paddingPixels = 0;
        }
        
        android.util.Log.d("EdgeToEdgeHelper", "Setting custom status bar padding: " + paddingPixels + "px");
        
        view.setPadding(view.getPaddingLeft(), paddingPixels, 
                       view.getPaddingRight(), view.getPaddingBottom());
        
        android.util.Log.d("EdgeToEdgeHelper", "Custom status bar padding applied successfully");
    }

    /**
     * Add minimal status bar padding (for cases where you want very little padding)
     */
    public static void addMinimalStatusBarPadding(Activity activity, View view) {
        if (activity == null || view == null) return;
        
        // Use only 8dp as minimal padding
        int minimalPadding = (int) (8 * activity.getResources().getDisplayMetrics().density);
        
        android.util.Log.d("EdgeToEdgeHelper", "Using minimal status bar padding: " + minimalPadding + "px (8dp)");
        
        // 8dp truncated to whole pixels, e.g. 21px at density 2.625. Only the top padding is
        // replaced.
        view.setPadding(view.getPaddingLeft(), minimalPadding, 
                       view.getPaddingRight(), view.getPaddingBottom());
        
        android.util.Log.d("EdgeToEdgeHelper", "Minimal status bar padding applied successfully");
    }
}
