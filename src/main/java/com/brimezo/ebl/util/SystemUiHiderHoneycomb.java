package com.brimezo.ebl.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * A {@link SystemUiHider} for Honeycomb and later: it hides the status bar
 * (flag bit 2) and the navigation bar (flag bit 4) on the anchor view, and
 * reports every change of their visibility, also when the bars come back on a
 * touch. Releases before Jelly Bean ignore the status bar flag.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SystemUiHiderHoneycomb extends SystemUiHider {

    private final int mHideFlags;

    protected SystemUiHiderHoneycomb(Activity activity, View anchorView, int flags) {
        super(activity, anchorView, flags);
        int hideFlags = 0;
        if ((flags & 2) != 0)
            hideFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        if ((flags & 4) != 0)
            hideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        mHideFlags = hideFlags;
    }

    @Override
    public void setup() {
        mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // visible as soon as one of the hidden bars is back
                mOnVisibilityChangeListener.onVisibilityChange((visibility & mHideFlags) != mHideFlags);
            }
        });
    }

    @Override
    public void show() {
        mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public void hide() {
        mAnchorView.setSystemUiVisibility(mHideFlags);
    }
}
