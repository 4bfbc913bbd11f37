package com.zallerex.ble.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities that BaseActivity has created and not yet destroyed, oldest first.
 */
public final class BaseActivityStack {

    private static final BaseActivityStack INSTANCE = new BaseActivityStack();

    private final List<Activity> activities = new ArrayList<>();

    private BaseActivityStack() {
    }

    public static BaseActivityStack getInstance() {
        return INSTANCE;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Takes the activity off the stack and finishes it unless it is already finishing or
     * destroyed (BaseActivity calls this from onDestroy).
     */
    public void finishActivity(Activity activity) {
        if (activities.remove(activity) && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.finish();
        }
    }
}
