/*
 * A menu tree node with two image strings, a title and an id. Its child list holds nodes of the
 * same type, so a menu can nest to any depth. Accessors store and return values as given, with no
 * checks.
 */
package com.evbenor.entity;

import java.util.List;

public class CloudMenu {
    private String BigImage;
    private String SmallImage;
    private String Title;
    private String id;
    /**
     * A leaf has a null or empty child list. setChild keeps the given list itself rather than a
     * copy, so later edits to that list show through getChild.
     */
    private List<CloudMenu> child;

    public String getBigImage() {
        return BigImage;
    }

    public void setBigImage(String bigImage) {
        BigImage = bigImage;
    }

    public String getSmallImage() {
        return SmallImage;
    }

    public void setSmallImage(String smallImage) {
        SmallImage = smallImage;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<CloudMenu> getChild() {
        return child;
    }

    public void setChild(List<CloudMenu> child) {
        this.child = child;
    }
}
