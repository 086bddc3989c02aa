package com.cc.chiChaoKeJi.chichaolibrary.WXManager.Model;

/**
 * What the page hands the app for a WeChat login ("weixinAutoLogin_app"): the shop server's two
 * addresses (sendUrl1 exchanges the WeChat code, sendUrl2 is the page to open after it) and the
 * shop's ids; WxAuthThread sends them on with the code.
 */
public class wxapp_secret_levelOne_Info {
    private String sendUrl1;
    private String sendUrl2;
    private String orgId;
    private String code;
    private String navbarId;
    private String webIndexId;
    private String memberLogin;

    public String getSendUrl1() {
        return sendUrl1;
    }

    public void setSendUrl1(String sendUrl1) {
        this.sendUrl1 = sendUrl1;
    }

    public String getSendUrl2() {
        return sendUrl2;
    }

    public void setSendUrl2(String sendUrl2) {
        this.sendUrl2 = sendUrl2;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNavbarId() {
        return navbarId;
    }

    public void setNavbarId(String navbarId) {
        this.navbarId = navbarId;
    }

    public String getWebIndexId() {
        return webIndexId;
    }

    public void setWebIndexId(String webIndexId) {
        this.webIndexId = webIndexId;
    }

    public String getMemberLogin() {
        return memberLogin;
    }

    public void setMemberLogin(String memberLogin) {
        this.memberLogin = memberLogin;
    }
}
