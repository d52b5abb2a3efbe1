/*
 * A write-only wrapper pairs a display name and description with a SliceDataSend payload. It has
 * setters only and is read back solely through serialization.
 */
package com.evbenor.entity;

public class SliceDataUpload {

    private String description;
    private String displayName;
    private SliceDataSend data;

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setData(SliceDataSend data) {
        this.data = data;
    }
}
