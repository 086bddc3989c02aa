package com.cc.chiChaoKeJi.chichaolibrary.WXManager;

/**
 * One share to WeChat. pictureId is a drawable/mipmap resource id, or -1 / 0 for none (then the
 * picture comes from filename under ImagePath, or from url). shareType is the WeChat scene:
 * 0 session, 1 timeline, 2 favorite.
 */
public class ShareContent {
    private String title;
    private String content;
    private String url;
    private String filename;
    private int pictureId;
    private WXShareWay shareWay;
    private int shareType;

    public ShareContent(String title, String content, String url, String filename, int pictureId,
                        WXShareWay shareWay, int shareType) {
        this.title = title;
        this.content = content;
        this.url = url;
        this.filename = filename;
        this.pictureId = pictureId;
        this.shareWay = shareWay;
        this.shareType = shareType;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getURL() {
        return url;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getPictureResource() {
        return pictureId;
    }

    public void setPictureId(int pictureId) {
        this.pictureId = pictureId;
    }

    public WXShareWay getShareWay() {
        return shareWay;
    }

    public int getShareType() {
        return shareType;
    }
}
