/*
 * Builds and holds a helper that shows and hides system UI for an activity. getInstance returns
 * SystemUiHiderHoneycomb on API level 11 and later, and SystemUiHiderBase otherwise. Each one gets
 * the activity, anchor view and flags through the protected constructor and keeps them in
 * protected fields. A listener is told of visibility changes.
 */
package com.brimezo.ebl.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * A utility class that helps with showing and hiding system UI elements at
 * runtime.
 */
public abstract class SystemUiHider {
	
	public interface OnVisibilityChangeListener {
		public void onVisibilityChange(boolean visible);
	}
    
    /**
     * A no-op listener, so mOnVisibilityChangeListener is never null and subclasses can call it
     * without a null check.
     */
    private static OnVisibilityChangeListener sDummyListener = new OnVisibilityChangeListener() {
        @Override
        public void onVisibilityChange(boolean visible) {
        }
    };
    
    protected SystemUiHider(Activity activity, View anchorView, int flags) {
        mActivity = activity;
        mAnchorView = anchorView;
        mFlags = flags;
    }

    protected Activity mActivity;
    protected View mAnchorView;
    /**
     * Passed through unchanged from getInstance; what the bits mean is left to the subclasses.
     */
    protected int mFlags;
    protected OnVisibilityChangeListener mOnVisibilityChangeListener = sDummyListener;
    
    public static SystemUiHider getInstance(Activity activity, View anchorView,
            int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new SystemUiHiderHoneycomb(activity, anchorView, flags);
        } else {
            return new SystemUiHiderBase(activity, anchorView, flags);
        }
    }
    
    public abstract void setup();

    public abstract void show();

    public abstract void hide();
    
    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        // Passing null puts back the no-op listener instead of storing null.
        if (listener == null) {
            listener = sDummyListener;
        }
        mOnVisibilityChangeListener = listener;
    }
    
}
