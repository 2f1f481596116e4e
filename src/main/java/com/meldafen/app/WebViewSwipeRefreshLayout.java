/*
 * Starts a pull-to-refresh only when the page has been reported to be at its top and the drag goes
 * down and is mostly vertical. setAtTop stores a volatile flag, so a write from another thread is
 * seen here, and posts setEnabled to the view's queue. canChildScrollUp and onInterceptTouchEvent
 * both read that flag, and they also check any visible WebView inside a FrameLayout child.
 */
package com.meldafen.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class WebViewSwipeRefreshLayout extends SwipeRefreshLayout {

    private volatile boolean mIsAtTop = true;
    private float mDownY;
    private float mDownX;

    public WebViewSwipeRefreshLayout(Context context) {
        super(context);
    }

    public WebViewSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The flag changes at once, but setEnabled is posted, so the enabled state catches up on a
     * later pass of the view's message queue.
     */
    public void setAtTop(boolean atTop) {
        mIsAtTop = atTop;
        post(() -> setEnabled(atTop));
    }

    public boolean isAtTop() {
        return mIsAtTop;
    }

    @Override
    public boolean canChildScrollUp() {
        // While not at the top, the child is reported as scrollable, so the base class never
        // starts a refresh.
        if (!mIsAtTop) return true;
        View child = getChildAt(0);
        // Only a FrameLayout first child is searched. Any other child falls through to false,
        // which allows a refresh.
        if (child instanceof FrameLayout) {
            FrameLayout frame = (FrameLayout) child;
            for (int i = 0; i < frame.getChildCount(); i++) {
                View v = frame.getChildAt(i);
                // Check every visible WebView inside the frame
                if (v.getVisibility() == VISIBLE && v instanceof WebView) {
                    // A scrollY above zero also blocks the refresh. For example, scrollY 40 blocks
                    // it even when canScrollVertically(-1) is false.
                    if (v.canScrollVertically(-1) || v.getScrollY() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mIsAtTop || !isEnabled()) return false;

        int action = ev.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Move deltas are measured from this point. For example, down at y=100 and a move
                // to y=130 gives deltaY 30.
                mDownY = ev.getY();
                mDownX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getY() - mDownY;
                float deltaX = ev.getX() - mDownX;
                // Only a downward pull (deltaY >= 0) may start a refresh.
                if (deltaY < 0) {
                    return false; // upward swipe, leave it to the child
                }
                // Equal magnitudes count as vertical: deltaX 30 with deltaY 30 passes this check.
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    return false; // horizontal swipe, leave it to the child
                }
                // If WebView can still scroll up, let it handle this
                if (canChildScrollUp()) {
                    return false;
                }
                break;
        }

        // Once a gesture passes every check, SwipeRefreshLayout makes the final decision on
        // interception.
        return super.onInterceptTouchEvent(ev);
    }
}
