/*
 * Drives PullToRefreshLayout with synthetic drags over a Pullable child, whose two flags decide
 * which ways it may be pulled, and records which listener callbacks fire. The single test walks
 * the states in order: short or blocked drags do nothing, a long upward drag loads more and holds
 * the content until refreshFinish, and a later long downward drag refreshes.
 */
package com.cc.chiChaoKeJi.chichaolibrary.pullablecontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cc.chiChaoKeJi.chichaolibrary.pullablecontent.pullableview.Pullable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshLayoutTest {

    /**
     * The flags are plain fields that the test flips between drags.
     */
    static class Content extends View implements Pullable {
        boolean down, up;

        Content(Context context) {
            super(context);
        }

        public boolean canPullDown() {
            return down;
        }

        public boolean canPullUp() {
            return up;
        }
    }

    private PullToRefreshLayout layout;
    private Content content;
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        layout = new PullToRefreshLayout(RuntimeEnvironment.getApplication());
        content = new Content(RuntimeEnvironment.getApplication());
        layout.addView(content);
        layout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            public void onRefresh(PullToRefreshLayout l) {
                calls.add("refresh");
            }

            public void onLoadMore(PullToRefreshLayout l) {
                calls.add("loadMore");
            }
        });
    }

    /**
     * One DOWN at fromY, four MOVEs at each quarter of the distance 10 ms apart, then UP at toY;
     * drag(500, 100), for example, moves through 400, 300, 200 and 100.
     */
    private void drag(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 4, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    @Test
    public void onlyALongDragWhereTheContentCanGoThatWayRefreshesOrLoads() {
        content.down = true;
        drag(100, 200); // 50 px pulled: short of the 60 dp mark
        // A pull that is too short springs back to zero translation and calls nothing.
        assertEquals(0f, content.getTranslationY(), 0f);
        drag(500, 100); // up, where the content can't go
        assertEquals(0f, content.getTranslationY(), 0f);
        assertTrue(calls.isEmpty());

        // The same 400 px upward drag now loads more, since the content can go that way.
        content.up = true;
        drag(500, 100);
        assertEquals("[loadMore]", calls.toString());
        assertTrue("held while loading", content.getTranslationY() < 0);
        drag(100, 500); // a drag while loading moves nothing
        assertEquals("[loadMore]", calls.toString());
        // Finishing with 0 brings the content back to rest; then a long downward drag refreshes,
        // because down is still true.
        layout.refreshFinish(0);
        assertEquals(0f, content.getTranslationY(), 0f);

        drag(100, 500);
        assertEquals("[loadMore, refresh]", calls.toString());
    }
}
