/*
 * Parcelable brand record. writeToParcel and the Parcel constructor handle its seven fields in one
 * fixed order, and CREATOR rebuilds instances through that constructor.
 */
package com.selribex.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Brand implements Parcelable {

    public String id;
    /**
     * Defaults to 1 only for objects built with the no-arg constructor. The Parcel constructor
     * replaces it with whatever byte was written.
     */
    public byte isBrand = 1;
    public String name;
    public String pic;
    public long hits;
    public String city;
    public String address;

    public Brand() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeByte(this.isBrand);
        dest.writeString(this.name);
        dest.writeString(this.pic);
        dest.writeLong(this.hits);
        dest.writeString(this.city);
        dest.writeString(this.address);
    }

    protected Brand(Parcel in) {
        this.id = in.readString();
        // Read as a byte to match writeByte. Reading any other type here would shift every field
        // that follows.
        this.isBrand = in.readByte();
        this.name = in.readString();
        this.pic = in.readString();
        this.hits = in.readLong();
        this.city = in.readString();
        this.address = in.readString();
    }

    public static final Parcelable.Creator<Brand> CREATOR = new Parcelable.Creator<Brand>() {
        @Override
        public Brand createFromParcel(Parcel source) {
            return new Brand(source);
        }

        @Override
        public Brand[] newArray(int size) {
            return new Brand[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
