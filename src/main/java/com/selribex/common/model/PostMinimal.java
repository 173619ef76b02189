/*
 * Holds a post's id, picture and coordinates so they can be passed around as a Parcelable. Objects
 * come either from the four-argument constructor or from a Parcel via CREATOR, which reads id,
 * pic, lat and lon in the order writeToParcel wrote them.
 */
package com.selribex.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PostMinimal implements Parcelable {
    public String id, pic;
    public float lat, lon;

    public PostMinimal(){}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.pic);
        dest.writeFloat(this.lat);
        dest.writeFloat(this.lon);
    }

    /**
     * Copies the arguments as given with no checks, so null strings stay null.
     */
    public PostMinimal(String id, String pic, float lat, float lon){
        this.id= id;
        this.pic= pic;
        this.lat= lat;
        this.lon= lon;

    }

    protected PostMinimal(Parcel in) {
        this.id = in.readString();
        this.pic = in.readString();
        this.lat = in.readFloat();
        this.lon = in.readFloat();
    }

    public static final Creator<PostMinimal> CREATOR = new Creator<PostMinimal>() {
        @Override
        public PostMinimal createFromParcel(Parcel in) {
            return new PostMinimal(in);
        }

        @Override
        public PostMinimal[] newArray(int size) {
            return new PostMinimal[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
