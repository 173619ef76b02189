/*
 * Parcelable card holding three dates, a point count and a list of BasicData. Scalars are written
 * in a fixed order, then a presence byte, then the list. The Parcel constructor reads them back in
 * that same order.
 */
package com.selribex.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Card implements Parcelable {

    public String id;
    public String name;
    public long dateCreate;
    public long dateStart;
    public long dateEnd;
    public int points;
    /**
     * Starts as an empty list, but an instance rebuilt from a Parcel whose flag byte was not 0x01
     * holds null here.
     */
    public ArrayList<BasicData> hashs = new ArrayList<>();

    public Card() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeLong(this.dateCreate);
        dest.writeLong(this.dateStart);
        dest.writeLong(this.dateEnd);
        dest.writeInt(this.points);
        // The 0x00 or 0x01 byte tells the reader whether a list follows, so a null list comes back
        // as null instead of empty.
        if (hashs == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(hashs);
        }
    }

    protected Card(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.dateCreate = in.readLong();
        this.dateStart = in.readLong();
        this.dateEnd = in.readLong();
        this.points = in.readInt();
        byte hashsVal = in.readByte();
        if (hashsVal == 0x01) {
            this.hashs = new ArrayList<>();
            // BasicData's class loader lets readList find BasicData.CREATOR for each element.
            in.readList(this.hashs, BasicData.class.getClassLoader());
        } else {
            this.hashs = null;
        }
    }

    public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel source) {
            return new Card(source);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
