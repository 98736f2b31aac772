/*
 * Read-only option with no setters, filled by JSON parsing. price stays the text the server sent,
 * and recommend is false when the key is absent.
 */
package com.lorlevo.app.bean;

/**
 * One top-up option as TopUpAdapter shows it; filled from the option's JSON.
 */
public class TopUpInfo {

    private String title;
    private String description;
    private String price;
    private boolean recommend;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public boolean isRecommend() {
        return recommend;
    }
}
