// Stand-in for PhotoView's OnSingleFlingListener, written from this app's calls (MLViewerOffline
// closes the image viewer on a mostly vertical fling and returns false for the others).
package com.github.chrisbanes.photoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener {

    /** Returns true when the fling was handled. */
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
