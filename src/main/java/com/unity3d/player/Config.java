/*
 * Holds a batch number and a URL through plain accessors; until set, the number is 0 and the URL
 * null.
 */
package com.unity3d.player;

public class Config {
    private int activeBatchNumber;
    private String url;

    public int getActiveBatchNumber() {
        return activeBatchNumber;
    }

    public void setActiveBatchNumber(int activeBatchNumber) {
        this.activeBatchNumber = activeBatchNumber;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
