/*
 * Small id and name record with two long counters that can travel through an Android Parcel.
 * writeToParcel and the Parcel constructor handle the four fields in one fixed order (id, name,
 * xtra, follow). CREATOR rebuilds single instances through that constructor and allocates arrays
 * for bulk reads.
 */
package com.selribex.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BasicData implements Parcelable {
    public String id;
    public String name;
    public long xtra;
    public long follow;

    /**
     * Leaves the strings null and both counters 0. The shorter constructors below likewise leave
     * any field they omit at its default.
     */
    public BasicData() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeLong(this.xtra);
        dest.writeLong(this.follow);
    }

    public BasicData(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public BasicData(String id, String name, long xtra) {
        this.id = id;
        this.name = name;
        this.xtra = xtra;
    }

    public BasicData(String id, String name, long xtra, long follow) {
        this.id = id;
        this.name = name;
        this.xtra = xtra;
        this.follow = follow;
    }

    protected BasicData(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.xtra = in.readLong();
        this.follow = in.readLong();
    }

    /**
     * Android looks up this static field by name to unparcel BasicData, including list elements
     * read by Card and FeedEntry.
     */
    public static final Parcelable.Creator<BasicData> CREATOR = new Parcelable.Creator<BasicData>() {
        @Override
        public BasicData createFromParcel(Parcel source) {
            return new BasicData(source);
        }

        @Override
        public BasicData[] newArray(int size) {
            return new BasicData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
