/*
 * A Parcelable record with seven fields (an id, a user id, user and full names, a picture, a
 * tagline and a connected flag), so it can be passed between Android components.
 */
package com.selribex.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Comment implements Parcelable {

    public String id;
    public String idUser;
    public String userName;
    public String fullName;
    public String pic;
    public String tagLine;
    public boolean connected;

    public Comment() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back in the same
        // order; changing one side without the other shifts every later field.
        dest.writeString(this.id);
        dest.writeString(this.idUser);
        dest.writeString(this.userName);
        dest.writeString(this.fullName);
        dest.writeString(this.pic);
        dest.writeString(this.tagLine);
        // The flag is stored as one byte, 1 for true and 0 for false; reading treats any non-zero
        // byte as true.
        dest.writeByte(this.connected ? (byte) 1 : (byte) 0);
    }

    protected Comment(Parcel in) {
        this.id = in.readString();
        this.idUser = in.readString();
        this.userName = in.readString();
        this.fullName = in.readString();
        this.pic = in.readString();
        this.tagLine = in.readString();
        this.connected = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
