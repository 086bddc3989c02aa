/*
 * Static, mutable settings: the app id WXAPIManager registers, share texts, and the login
 * request's state.
 */
package com.cc.chiChaoKeJi.chichaolibrary.WXManager;

public class WXManagerConstant {
    public static String APP_Id ="YOUR_WX_APP_ID";
    public static String shareTitle = "天天购卖场";
    public static String shareContent = "漂亮的商城很多，好玩有趣就在天天购，不排队方便实惠，消费乐返积分，美好生活从天天购开始";
    public static String authRequestContent = "";
}
