/*
 * Holds a set of id strings, a comment, coordinates, an optional Bitmap and a list of BasicData
 * tags, and parcels them. writeToParcel writes the ten strings, the two floats, and the Bitmap via
 * writeValue, then a presence byte and the list. The Parcel constructor, reached through CREATOR,
 * reads them back in that order.
 */
package com.selribex.common.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SchnappTag implements Parcelable {
    /**
     * Starts tags as an empty list so entries can be added directly.
     */
    public SchnappTag(){
        tags = new ArrayList<>();
    }

    public String id, id_consumer, id_brand, id_merchant, id_offer, id_post, id_original_post, comment, comment_key, id_comment;
    public float lat, lon;
    public Bitmap pic;
    public ArrayList<BasicData> tags;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.id_consumer);
        dest.writeString(this.id_brand);
        dest.writeString(this.id_merchant);
        dest.writeString(this.id_offer);
        dest.writeString(this.id_post);
        dest.writeString(this.id_original_post);
        dest.writeString(this.comment);
        dest.writeString(this.comment_key);
        dest.writeString(this.id_comment);
        dest.writeFloat(this.lat);
        dest.writeFloat(this.lon);
        // writeValue records the Bitmap's type, so a null pic is accepted and read back as null.
        dest.writeValue(this.pic);

        // 0x00 marks a null tags list, and 0x01 is followed by its entries.
        if (tags == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(tags);
        }
    }

    protected SchnappTag(Parcel in) {
        tags = new ArrayList<>();
        this.id = in.readString();
        this.id_consumer = in.readString();
        this.id_brand = in.readString();
        this.id_merchant = in.readString();
        this.id_offer = in.readString();
        this.id_post = in.readString();
        this.id_original_post = in.readString();
        this.comment = in.readString();
        this.comment_key = in.readString();
        this.id_comment = in.readString();
        this.lat = in.readFloat();
        this.lon = in.readFloat();
        this.pic = (Bitmap) in.readValue(Bitmap.class.getClassLoader());

        // Only 0x01 rebuilds the list with BasicData's class loader. Otherwise tags is set to
        // null, replacing the empty list created at the top.
        if (in.readByte() == 0x01) {
            tags = new ArrayList<>();
            in.readList(tags, BasicData.class.getClassLoader());
        } else {
            tags = null;
        }
    }

    public static final Creator<SchnappTag> CREATOR = new Creator<SchnappTag>() {
        @Override
        public SchnappTag createFromParcel(Parcel in) {
            return new SchnappTag(in);
        }

        @Override
        public SchnappTag[] newArray(int size) {
            return new SchnappTag[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
