/*
 * Holds a merchant's profile data and passes it between Android components as a Parcelable.
 * writeToParcel flattens the fields into a Parcel, and the protected Parcel constructor, reached
 * through CREATOR, reads them back in the same sequence. The nested Promotion and the Bitmap go
 * through writeValue, which tags each value with its type, and the hashs list is preceded by a
 * presence byte so that a null list survives the round trip.
 */
package com.selribex.common.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Merchant implements Parcelable {

    /**
     * Starts myLike at zero and hashs as an empty list, so a merchant built in code has a non-null
     * list to add to.
     */
    public Merchant(){
        myLike = 0;
        hashs = new ArrayList<>();
    }

    public String
            id,
            name,
            country,
            city,
            postalCode,
            email,
            secondaryEmail,
            address,
            mobile,
            pic,
            cover,
            dateTerms,
            dateLogin;
    public long points;
    public float lat, lon;
    public boolean isFollow;
    public Bitmap picBitmap;
    public String quote;
    public Promotion promo;

    public long offers, schoppers, tags;
    public String web;


//    MERCHANT PROFILE
    public byte myLike;

    public ArrayList<BasicData> hashs;

    /**
     * Write order is the wire format. Each write pairs with the read at the same position in the
     * Parcel constructor, so adding or moving a field means changing both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.country);
        dest.writeString(this.city);
        dest.writeString(this.postalCode);
        dest.writeString(this.secondaryEmail);
        dest.writeString(this.address);
        dest.writeString(this.mobile);
        dest.writeString(this.pic);
        dest.writeFloat(this.lat);
        dest.writeFloat(this.lon);
        // isFollow goes as a byte, 1 for true and 0 for false, and the reader treats any nonzero
        // byte as true.
        dest.writeByte((byte)(this.isFollow?1:0));
        dest.writeValue(this.picBitmap);
        dest.writeByte(this.myLike);
        dest.writeValue(promo);
        dest.writeString(cover);
        dest.writeString(quote);
        dest.writeLong(offers);
        dest.writeLong(points);
        dest.writeLong(schoppers);
        dest.writeLong(tags);

        // A marker byte precedes the list: 0x00 means null with nothing after it, and 0x01 means
        // writeList output follows.
        if (hashs == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(hashs);
        }
        dest.writeString(dateTerms);
        dest.writeString(dateLogin);
    }

    protected Merchant(Parcel in) {
        myLike = 0;
        hashs = new ArrayList<>();
        this.id = in.readString();
        this.name = in.readString();
        this.country = in.readString();
        this.city = in.readString();
        this.postalCode = in.readString();
        this.secondaryEmail = in.readString();
        this.address = in.readString();
        this.mobile = in.readString();
        this.pic = in.readString();
        this.lat = in.readFloat();
        this.lon = in.readFloat();
        this.isFollow = in.readByte() != 0;
        this.picBitmap = (Bitmap) in.readValue(Bitmap.class.getClassLoader());
        this.myLike = in.readByte();
        this.promo = (Promotion) in.readValue(Promotion.class.getClassLoader());
        cover = in.readString();
        quote = in.readString();
        offers = in.readLong();
        points = in.readLong();
        schoppers = in.readLong();
        tags = in.readLong();

        // Only 0x01 rebuilds hashs, using BasicData's class loader. Any other marker leaves it
        // null, so hashs can be null after unparceling.
        if (in.readByte() == 0x01) {
            hashs = new ArrayList<>();
            in.readList(hashs, BasicData.class.getClassLoader());
        } else {
            hashs = null;
        }
        dateTerms=in.readString();
        dateLogin=in.readString();
    }

    public static final Creator<Merchant> CREATOR = new Creator<Merchant>() {
        @Override
        public Merchant createFromParcel(Parcel in) {
            return new Merchant(in);
        }

        @Override
        public Merchant[] newArray(int size) {
            return new Merchant[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
