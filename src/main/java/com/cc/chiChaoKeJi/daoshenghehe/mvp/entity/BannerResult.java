/*
 * Gson fills these fields by their names; neither class has setters.
 */
package com.cc.chiChaoKeJi.daoshenghehe.mvp.entity;

import java.util.List;

/**
 * The banner list that sendCarouselOfAppLogin.do answers: {"stories":[{"picUrl":"..."}]}.
 */
public class BannerResult {
    /**
     * Null when the answer has no stories key.
     */
    private List<Story> stories;

    public List<Story> getStories() {
        return stories;
    }

    public static class Story {
        private String picUrl;

        public String getPicUrl() {
            return picUrl;
        }
    }
}
