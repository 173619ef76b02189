/*
 * Carries the title, description, image and coordinates of one map pin as a Parcelable.
 * writeToParcel emits the three strings and then the two floats, and the Parcel constructor
 * reached through CREATOR reads them back in that order.
 */
package com.selribex.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PinData implements Parcelable {
    public String title, desc, image;
    public float lat, lon;

    public PinData(){}

    /**
     * The write order here must match the reads in the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.desc);
        dest.writeString(this.image);
        dest.writeFloat(this.lat);
        dest.writeFloat(this.lon);
    }

    protected PinData(Parcel in) {
        this.title = in.readString();
        this.desc = in.readString();
        this.image = in.readString();
        this.lat = in.readFloat();
        this.lon = in.readFloat();
    }

    public static final Creator<PinData> CREATOR = new Creator<PinData>() {
        @Override
        public PinData createFromParcel(Parcel in) {
            return new PinData(in);
        }

        @Override
        public PinData[] newArray(int size) {
            return new PinData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
