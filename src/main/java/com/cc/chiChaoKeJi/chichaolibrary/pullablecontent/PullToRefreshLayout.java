package com.cc.chiChaoKeJi.chichaolibrary.pullablecontent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.cc.chiChaoKeJi.chichaolibrary.pullablecontent.pullableview.Pullable;

/**
 * Holds one Pullable content view. Dragging the content down where it canPullDown (or up where it
 * canPullUp) moves it with the finger at half speed; let go past REFRESH_DISTANCE_DP and the
 * listener's onRefresh (or onLoadMore) runs while the content stays held at that distance, until
 * refreshFinish. A shorter drag springs back and calls nothing.
 */
public class PullToRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    private static final int REFRESH_DISTANCE_DP = 60;
    private static final int INIT = 0, REFRESHING = 1, LOADING = 2;

    private OnRefreshListener listener;
    private int state = INIT;
    private float lastY;
    /** > 0 while pulled down, < 0 while pulled up. */
    private float pullY;
    private final float refreshDist;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshDist = REFRESH_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Ends a refresh or load (whatever its result) and lets the content go back. */
    public void refreshFinish(int refreshResult) {
        state = INIT;
        move(0);
    }

    private Pullable content() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Pullable) return (Pullable) getChildAt(i);
        }
        return null;
    }

    private void move(float y) {
        pullY = y;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(y);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Pullable content = content();
        if (content == null || state != INIT) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = (ev.getY() - lastY) / 2;
                lastY = ev.getY();
                if (pullY > 0 || (pullY == 0 && dy > 0 && content.canPullDown())) {
                    move(Math.max(0, pullY + dy));
                } else if (pullY < 0 || (pullY == 0 && dy < 0 && content.canPullUp())) {
                    move(Math.min(0, pullY + dy));
                }
                if (pullY != 0) {
                    return true; // the content does not scroll while pulled
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pullY != 0) {
                    ev.setAction(MotionEvent.ACTION_CANCEL); // a pull is no tap on the content
                }
                if (pullY >= refreshDist && listener != null) {
                    state = REFRESHING;
                    move(refreshDist);
                    listener.onRefresh(this);
                } else if (pullY <= -refreshDist && listener != null) {
                    state = LOADING;
                    move(-refreshDist);
                    listener.onLoadMore(this);
                } else if (pullY != 0) {
                    move(0);
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
