package com.cc.chiChaoKeJi.chichaolibrary.pullablecontent.pullableview;

/**
 * A content view that PullToRefreshLayout may drag: down at its top, up at its bottom.
 */
public interface Pullable {
    boolean canPullDown();

    boolean canPullUp();
}
