/*
 * Carries one map's image links, title, description, pack names and id. Items are read from JSON
 * by Gson in the list screen and passed between activities as a Parcelable through CREATOR.
 */
package com.solritix.guns.mods.items;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MapItem implements Parcelable {

    ArrayList<String> imagesLinks;
    String titleName;
    String textDescription;
    String[] namesPack;
    String id;

    public MapItem(ArrayList<String> imagesLinks, String titleName, String textDescription, String[] namesPack,
                    String id) {
        this.imagesLinks = imagesLinks;
        this.titleName = titleName;
        this.textDescription = textDescription;
        this.namesPack = namesPack;
        this.id=id;
    }

    public String getTextDescription() {
        return textDescription;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Field order here must match the Parcel constructor exactly, since parcels are read back
        // by position; a new field has to go in the same place in both.
        parcel.writeStringList(imagesLinks);
        parcel.writeString(titleName);
        parcel.writeString(textDescription);
        parcel.writeStringArray(namesPack);
        parcel.writeString(id);
    }

    public static final Creator<MapItem> CREATOR = new Creator<MapItem>() {
        @Override
        public MapItem createFromParcel(Parcel in) {
            return new MapItem(in);
        }

        @Override
        public MapItem[] newArray(int size) {
            return new MapItem[size];
        }
    };

    public String getTitleName() {
        return titleName;
    }

    /**
     * Used by CREATOR to rebuild an item in the same order that writeToParcel wrote it.
     */
    protected MapItem(Parcel in) {
        imagesLinks = in.createStringArrayList();
        titleName = in.readString();
        textDescription = in.readString();
        namesPack = in.createStringArray();
        id=in.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The list screen loads the first entry as the card image, so callers expect this list to be
     * non-empty.
     */
    public ArrayList<String> getImagesLinks() {
        return imagesLinks;
    }

    public String[] getNamesPack() {
        return namesPack;
    }
}
