package com.jalrito.push.widget.photoview;

import android.annotation.TargetApi;
import android.view.View;

/**
 * Helper class to access features of the SDK in version 16 and above.
 */
@TargetApi(16)
public class SDK16 {

    /**
     * Calls {@link View#postOnAnimation(Runnable)}
     */
    public static void postOnAnimation(View view, Runnable runnable) {
        // View.postOnAnimation exists only from API 16, so callers must check the version first.
        view.postOnAnimation(runnable);
    }
}
