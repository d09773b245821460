/*
 * Holds one item's catalogue data (id, name, categories, free flag, batch number and keyword lists
 * in four languages) and builds its four media URLs from a base URL and the id. The URLs are
 * computed once in the constructor and stored. The setters for id and base URL leave them as they
 * were. compareTo gives the sort order, so a sorted list starts with free items, with "NEW" items
 * first within each group.
 */
package com.unity3d.player;

import java.util.List;

public class Ojii implements Comparable<Ojii>{

    private String id;
    private String name;
    private List<String> categories;
    /**
     * Boxed flag that compareTo unboxes with &&, so it must be non-null for any item that gets
     * sorted.
     */
    private Boolean isFree;
    /**
     * Stored and exposed only; compareTo does not look at it.
     */
    private int batchNo;
    private List<String> keywords_en;
    private List<String> keywords_fr;
    private List<String> keywords_de;
    private List<String> keywords_es;
    /**
     * Joined to each path with no separator added, so it has to end with one itself.
     */
    private String baseURL;
    private String stickerURL;
    private String gifURL;
    private String animationURL;
    private String thumbnailURL;

    public Ojii (String id, String name, List<String> categories, Boolean isFree, int batchNo, List<String> keywords_en, List<String> keywords_fr,
                 List<String> keywords_de, List<String> keywords_es, String baseURL){

        this.id = id;
        this.name = name;
        this.categories = categories;
        this.isFree = isFree;
        this.batchNo = batchNo;
        this.keywords_en = keywords_en;
        this.keywords_fr = keywords_fr;
        this.keywords_de = keywords_de;
        this.keywords_es = keywords_es;
        this.baseURL = baseURL;

        // With baseURL "base/" and id "42" this gives "base/stickers/42.png", "base/gifs/42.gif"
        // and "base/videos/42.mp4". The thumbnail is built the same way as the sticker, so both
        // hold the same string.
        this.stickerURL = baseURL + "stickers/" + getId() + ".png";
        this.gifURL = baseURL + "gifs/" + getId() + ".gif";
        this.animationURL = baseURL + "videos/" + getId() + ".mp4";
        this.thumbnailURL = baseURL + "stickers/"+ getId() + ".png";

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public Boolean getFree() {
        return isFree;
    }

    public void setFree(Boolean free) {
        isFree = free;
    }

    public int getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(int batchNo) {
        this.batchNo = batchNo;
    }

    public List<String> getKeywords_en() {
        return keywords_en;
    }

    public void setKeywords_en(List<String> keywords_en) {
        this.keywords_en = keywords_en;
    }

    public List<String> getKeywords_de() {
        return keywords_de;
    }

    public void setKeywords_de(List<String> keywords_de) {
        this.keywords_de = keywords_de;
    }

    public List<String> getKeywords_es() {
        return keywords_es;
    }

    public void setKeywords_es(List<String> keywords_es) {
        this.keywords_es = keywords_es;
    }

    public List<String> getKeywords_fr() {
        return keywords_fr;
    }

    public void setKeywords_fr(List<String> keywords_fr) {
        this.keywords_fr = keywords_fr;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public String getStickerURL() {
        return stickerURL;
    }

    public void setStickerURL(String stickerURL) {
        this.stickerURL = stickerURL;
    }

    public String getGifURL() {
        return gifURL;
    }

    public void setGifURL(String gifURL) {
        this.gifURL = gifURL;
    }

    public String getAnimationURL() {
        return animationURL;
    }

    public void setAnimationURL(String animationURL) {
        this.animationURL = animationURL;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    // Free before paid, then "NEW" before others, then by name ignoring case
    @Override
    public int compareTo(Ojii ojii) {

        // A mixed pair (one free, one paid) is settled here. Equal flags fall into the two
        // branches below, which apply the same NEW-then-name rules within the free group and
        // within the paid group.
        if (this.isFree && ojii.isFree == false){
            return -1;
        }
        else if ((this.isFree == false && ojii.isFree)) {
            return 1;
        } else if (this.isFree && ojii.isFree) {
            // contains matches whole list elements exactly, so a category "new" or "NEW!" does not
            // count. Both categories lists must be non-null.
            if (this.categories.contains("NEW") && ojii.getCategories().contains("NEW") == false) {
                return -1;
            } else if (this.categories.contains("NEW") == false && ojii.getCategories().contains("NEW")) {
                return 1;
            } else if (this.categories.contains("NEW") && ojii.getCategories().contains("NEW")) {
                // If the names are equal ignoring case, no branch returns. The check below is then
                // false, and since both items are free the paid block is skipped too, so the
                // result is 0.
                if (this.name.compareToIgnoreCase(ojii.getName()) < 0) {
                    return -1;
                }else if (this.name.compareToIgnoreCase(ojii.getName()) > 0) {
                    return 1;
                }
            }
            if (this.categories.contains("NEW") == false && ojii.getCategories().contains("NEW") == false) {
                if (this.name.compareToIgnoreCase(ojii.getName()) < 0) {
                    return -1;
                }else if (this.name.compareToIgnoreCase(ojii.getName()) > 0) {
                    return 1;
                }
            }
        }
        // Reached only for two paid items, or for two free items whose names tie. In the tie case
        // this condition is false.
        if (this.isFree == false && ojii.isFree == false){
            if (this.categories.contains("NEW") && ojii.getCategories().contains("NEW") == false){
                return -1;
            }else if (this.categories.contains("NEW") == false && ojii.getCategories().contains("NEW")){
                return 1;
            }else if (this.categories.contains("NEW") && ojii.getCategories().contains("NEW")){
                if (this.name.compareToIgnoreCase(ojii.getName()) < 0) {
                    return -1;
                }else if (this.name.compareToIgnoreCase(ojii.getName()) > 0) {
                    return 1;
                }
            }
            if (this.categories.contains("NEW") == false && ojii.getCategories().contains("NEW") == false){
                if (this.name.compareToIgnoreCase(ojii.getName()) < 0) {
                    return -1;
                }else if (this.name.compareToIgnoreCase(ojii.getName()) > 0) {
                    return 1;
                }
            }
        }

        // Two items compare as equal when they share the free flag and the NEW status and their
        // names match ignoring case, for example "Cat" and "cat".
        return 0;
    }
}
