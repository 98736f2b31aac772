/*
 * Tracks live activities in one static stack shared by every caller, so the singleton is only a
 * handle to it. Activities push themselves when created and are taken off and finished through
 * finishActivity. The stack is ordered by add time, and currentActivity reads its top.
 */
package com.lorlevo.app;

import android.app.Activity;

import java.util.Stack;

/**
 * Activity stack: every BaseActivity adds itself on create and leaves on destroy.
 */
public class AppManager {

    private static final Stack<Activity> activityStack = new Stack<>();
    private static AppManager instance;

    private AppManager() {
    }

    public static AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        // Duplicates are not checked, and remove takes out one entry per call, so an activity
        // added twice needs two removals.
        activityStack.add(activity);
    }

    /**
     * The activity added last; throws NoSuchElementException when none is alive.
     */
    public Activity currentActivity() {
        return activityStack.lastElement();
    }

    /**
     * Takes the activity off the stack and finishes it unless it is already finishing or is
     * being recreated for a configuration change.
     */
    public void finishActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        activityStack.remove(activity);
        if (!activity.isFinishing() && !activity.isChangingConfigurations()) {
            activity.finish();
        }
    }
}
