/*
 * Holds a package name, display text and link, and can be sent through a Parcel via CREATOR.
 */
package com.solritix.guns.mods.items;

import android.os.Parcel;
import android.os.Parcelable;

public class MoreLinkItem implements Parcelable {

    /**
     * Written to and read from the parcel, but exposed by no getter or setter here.
     */
    private String packageName;
    private String text;
    private String link;

    protected MoreLinkItem(Parcel in) {
        packageName = in.readString();
        text = in.readString();
        link = in.readString();
    }

    public MoreLinkItem(String packageName, String text, String link) {
        this.packageName = packageName;
        this.text = text;
        this.link = link;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order of packageName, text and link must match the Parcel constructor, which
        // reads the values back by position.
        parcel.writeString(packageName);
        parcel.writeString(text);
        parcel.writeString(link);
    }

    public static final Creator<MoreLinkItem> CREATOR = new Creator<MoreLinkItem>() {
        @Override
        public MoreLinkItem createFromParcel(Parcel in) {
            return new MoreLinkItem(in);
        }

        @Override
        public MoreLinkItem[] newArray(int size) {
            return new MoreLinkItem[size];
        }
    };

}
