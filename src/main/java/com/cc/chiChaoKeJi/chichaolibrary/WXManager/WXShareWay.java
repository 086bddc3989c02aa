package com.cc.chiChaoKeJi.chichaolibrary.WXManager;

/**
 * What a ShareContent sends to WeChat; WXAPIManager.shareMethod picks its message kind by it.
 */
public enum WXShareWay {
    WECHAT_SHARE_WAY_TEXT,
    WECHAT_SHARE_WAY_PICTURE,
    WECHAT_SHARE_WAY_WEBPAGE,
    WECHAT_SHARE_WAY_MUSIC,
    WECHAT_SHARE_WAY_VIDEO,
    WECHAT_SHARE_WAY_APP,
    WECHAT_SHARE_WAY_EMOJI
}
