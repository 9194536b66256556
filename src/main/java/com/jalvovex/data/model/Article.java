/*
 * A plain holder of one feed entry's fields, filled by Gson from JSON. Only viewType has a setter,
 * so it is the one field code can change after parsing; ArticleAdapter reads it for both the row
 * type and whether to bind text.
 */
package com.jalvovex.data.model;

/**
 * An article as the server sends it (read by Gson). A row of the feed that holds view type 2 is an
 * ad, not an article.
 */
public class Article {

    private Integer id;
    private String title;
    private String category;
    private int viewType;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
