package com.brimezo.ebl.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * A {@link SystemUiHider} for releases before Honeycomb, which have no system
 * UI visibility callback: it toggles the window's full-screen flag and calls
 * the listener itself.
 */
public class SystemUiHiderBase extends SystemUiHider {

    protected SystemUiHiderBase(Activity activity, View anchorView, int flags) {
        super(activity, anchorView, flags);
    }

    @Override
    public void setup() {
        // nothing to listen to before Honeycomb
    }

    @Override
    public void show() {
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mOnVisibilityChangeListener.onVisibilityChange(true);
    }

    @Override
    public void hide() {
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mOnVisibilityChangeListener.onVisibilityChange(false);
    }
}
