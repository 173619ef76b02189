/*
 * Parcelable consumer profile: location and contact strings, privacy and connection flags, four
 * counters, a like value and a list of top brands. writeToParcel emits the fields in declaration
 * order and the Parcel constructor reads them back in exactly that order. Adding, removing or
 * moving a field therefore means changing both methods together. Booleans travel as single bytes,
 * and the brand list is preceded by a presence flag so that null survives.
 */
package com.selribex.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Consumer implements Parcelable {

    public String id;
    public String country;
    public String city;
    public String address;
    public String dateBirth;
    public String mobile;
    public String digit;
    public boolean isPrivate;
    public String pic;
    public String cover;
    public String fullName;
    public String userName;
    public String email;
    public String quote;
    public long schnaps;
    public long followers;
    public long following;
    public long schmiles;
    public boolean isConnected;
    public int myLike;
    /**
     * Empty by default. It is null only after unparcelling data whose flag byte was not 0x01.
     */
    public ArrayList<Brand> topBrands = new ArrayList<>();
    public String dateTerms;
    public String dateLogin;

    public Consumer() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.country);
        dest.writeString(this.city);
        dest.writeString(this.address);
        dest.writeString(this.dateBirth);
        dest.writeString(this.mobile);
        dest.writeString(this.digit);
        // Booleans are encoded as 1 or 0, and the reader treats any non-zero byte as true.
        dest.writeByte(this.isPrivate ? (byte) 1 : (byte) 0);
        dest.writeString(this.pic);
        dest.writeString(this.cover);
        dest.writeString(this.fullName);
        dest.writeString(this.userName);
        dest.writeString(this.email);
        dest.writeString(this.quote);
        dest.writeLong(this.schnaps);
        dest.writeLong(this.followers);
        dest.writeLong(this.following);
        dest.writeLong(this.schmiles);
        dest.writeByte(this.isConnected ? (byte) 1 : (byte) 0);
        dest.writeInt(this.myLike);
        // Flag byte first, then the list. dateTerms and dateLogin come after it, so the reader
        // must consume the whole list before reading them.
        if (topBrands == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(topBrands);
        }
        dest.writeString(this.dateTerms);
        dest.writeString(this.dateLogin);
    }

    protected Consumer(Parcel in) {
        this.id = in.readString();
        this.country = in.readString();
        this.city = in.readString();
        this.address = in.readString();
        this.dateBirth = in.readString();
        this.mobile = in.readString();
        this.digit = in.readString();
        this.isPrivate = in.readByte() != 0;
        this.pic = in.readString();
        this.cover = in.readString();
        this.fullName = in.readString();
        this.userName = in.readString();
        this.email = in.readString();
        this.quote = in.readString();
        this.schnaps = in.readLong();
        this.followers = in.readLong();
        this.following = in.readLong();
        this.schmiles = in.readLong();
        this.isConnected = in.readByte() != 0;
        this.myLike = in.readInt();
        // Only exactly 0x01 means a list follows. Any other byte leaves topBrands null and goes
        // straight on to dateTerms.
        byte topBrandsVal = in.readByte();
        if (topBrandsVal == 0x01) {
            this.topBrands = new ArrayList<>();
            // Brand's class loader is passed so each element is rebuilt through Brand.CREATOR.
            in.readList(this.topBrands, Brand.class.getClassLoader());
        } else {
            this.topBrands = null;
        }
        this.dateTerms = in.readString();
        this.dateLogin = in.readString();
    }

    /**
     * Android looks up this field by name to rebuild Consumer objects and to size arrays of them.
     */
    public static final Parcelable.Creator<Consumer> CREATOR = new Parcelable.Creator<Consumer>() {
        @Override
        public Consumer createFromParcel(Parcel source) {
            return new Consumer(source);
        }

        @Override
        public Consumer[] newArray(int size) {
            return new Consumer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
