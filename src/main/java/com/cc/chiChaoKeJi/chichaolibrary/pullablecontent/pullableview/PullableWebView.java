package com.cc.chiChaoKeJi.chichaolibrary.pullablecontent.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that can be pulled down when scrolled to its top and up when scrolled to its bottom,
 * each only while allowed by setDefaultcanPullDown / setDefaultcanPullUp (both allowed at first).
 */
public class PullableWebView extends WebView implements Pullable {
    private boolean defaultCanPullDown = true;
    private boolean defaultCanPullUp = true;

    public PullableWebView(Context context) {
        super(context);
    }

    public PullableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDefaultcanPullDown(boolean canPullDown) {
        defaultCanPullDown = canPullDown;
    }

    public void setDefaultcanPullUp(boolean canPullUp) {
        defaultCanPullUp = canPullUp;
    }

    @Override
    public boolean canPullDown() {
        return defaultCanPullDown && getScrollY() == 0;
    }

    @Override
    public boolean canPullUp() {
        return defaultCanPullUp && getScrollY() >= (int) (getContentHeight() * getScale()) - getMeasuredHeight();
    }
}
