/*
 * Parcelable feed item combining names and pictures for consumer, merchant, promo, offer and
 * brand, a set of related ids including an original post and user, a description, a timestamp, a
 * location, image size, like and comment data, and two optional lists. writeToParcel writes the
 * fields in declaration order, and the Parcel constructor reads them back in the same order. A
 * mismatch anywhere shifts every later field. Each list is preceded by a presence byte so that
 * null survives the round trip.
 */
package com.selribex.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FeedEntry implements Parcelable {

    public String id;
    public String userName;
    public String consumerName;
    public String consumerPic;
    public String merchantName;
    public String merchantPic;

    public String promoName;
    public String promoPic;

    public String offerName;
    public String offerPic;

    public String brandName;
    public String brandPic;

    public String idConsumer;
    /**
     * Both counts start at 0 for objects built with the no-arg constructor, and they travel as
     * ints.
     */
    public int consumerFollowing = 0;
    public int consumerSmile = 0;

    public boolean isPersonal;
    public boolean isMerchant;
    public String idMerchant;
    public String idBrand;
    public String idOffer;
    public String idPost;
    public String idOriginalPost;
    public String idOriginalUser;
    public String originalUserName;
    public String originalFullName;
    public String originalPic;
    public String description;
    public long dateCreate;
    public float lat;
    public float lon;
    public String imageName;
    public int imageWidth;
    public int imageHeight;
    /**
     * myLike and myComment are raw bytes, written and read unchanged. isPersonal and isMerchant,
     * by contrast, are booleans folded to 1 or 0.
     */
    public byte myLike = 0;
    public byte myComment = 0;
    public long likes = 0;
    public long comments = 0;
    /**
     * Unlike Card's list, both lists start as null. An entry whose lists were never set therefore
     * parcels only a 0x00 flag for each.
     */
    public ArrayList<BasicData> hashs;
    public ArrayList<Comment> commentsList;

    public FeedEntry() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.userName);
        dest.writeString(this.consumerName);
        dest.writeString(this.consumerPic);
        dest.writeString(this.merchantName);
        dest.writeString(this.merchantPic);

        dest.writeString(this.promoName);
        dest.writeString(this.promoPic);
        dest.writeString(this.offerName);
        dest.writeString(this.offerPic);
        dest.writeString(this.brandName);
        dest.writeString(this.brandPic);

        dest.writeString(this.idConsumer);
        dest.writeInt(this.consumerFollowing);
        dest.writeInt(this.consumerSmile);

        // Booleans become 1 or 0 here, and the constructor maps any non-zero byte back to true.
        dest.writeByte(this.isPersonal ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isMerchant ? (byte) 1 : (byte) 0);
        dest.writeString(this.idMerchant);
        dest.writeString(this.idBrand);
        dest.writeString(this.idOffer);
        dest.writeString(this.idPost);
        dest.writeString(this.idOriginalPost);
        dest.writeString(this.idOriginalUser);
        dest.writeString(this.originalUserName);
        dest.writeString(this.originalFullName);
        dest.writeString(this.originalPic);
        dest.writeString(this.description);
        dest.writeLong(this.dateCreate);
        // Coordinates are single-precision floats, so they round-trip exactly but hold only about
        // seven significant decimal digits.
        dest.writeFloat(this.lat);
        dest.writeFloat(this.lon);
        dest.writeString(this.imageName);
        dest.writeInt(this.imageWidth);
        dest.writeInt(this.imageHeight);
        dest.writeByte(this.myLike);
        dest.writeByte(this.myComment);
        dest.writeLong(this.likes);
        dest.writeLong(this.comments);
        // Presence flag, then the list. The reader checks for exactly 0x01, so any other byte
        // value is taken as null.
        if (hashs == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(hashs);
        }
        // Comments are written after hashes, so the reader has to consume the hash list completely
        // before reading this flag.
        if (commentsList == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(commentsList);
        }
    }

    protected FeedEntry(Parcel in) {
        this.id = in.readString();
        this.userName = in.readString();
        this.consumerName = in.readString();
        this.consumerPic = in.readString();
        this.merchantName = in.readString();
        this.merchantPic = in.readString();

        this.promoName = in.readString();
        this.promoPic = in.readString();
        this.offerName = in.readString();
        this.offerPic = in.readString();
        this.brandName = in.readString();
        this.brandPic = in.readString();

        this.idConsumer = in.readString();
        this.consumerFollowing = in.readInt();
        this.consumerSmile = in.readInt();

        this.isPersonal = in.readByte() != 0;
        this.isMerchant = in.readByte() != 0;
        this.idMerchant = in.readString();
        this.idBrand = in.readString();
        this.idOffer = in.readString();
        this.idPost = in.readString();
        this.idOriginalPost = in.readString();
        this.idOriginalUser = in.readString();
        this.originalUserName = in.readString();
        this.originalFullName = in.readString();
        this.originalPic = in.readString();
        this.description = in.readString();
        this.dateCreate = in.readLong();
        this.lat = in.readFloat();
        this.lon = in.readFloat();
        this.imageName = in.readString();
        this.imageWidth = in.readInt();
        this.imageHeight = in.readInt();
        this.myLike = in.readByte();
        this.myComment = in.readByte();
        this.likes = in.readLong();
        this.comments = in.readLong();
        // Reads the hash flag before the comments flag, mirroring the write order.
        byte hashsVal = in.readByte();
        if (hashsVal == 0x01) {
            this.hashs = new ArrayList<>();
            in.readList(this.hashs, BasicData.class.getClassLoader());
        } else {
            this.hashs = null;
        }
        byte commentsListVal = in.readByte();
        if (commentsListVal == 0x01) {
            this.commentsList = new ArrayList<>();
            // Comment's class loader is passed so readList can locate that type when rebuilding
            // each element.
            in.readList(this.commentsList, Comment.class.getClassLoader());
        } else {
            this.commentsList = null;
        }
    }

    /**
     * Android looks up this field by name to rebuild FeedEntry objects from a Parcel and to size
     * arrays of them.
     */
    public static final Parcelable.Creator<FeedEntry> CREATOR = new Parcelable.Creator<FeedEntry>() {
        @Override
        public FeedEntry createFromParcel(Parcel source) {
            return new FeedEntry(source);
        }

        @Override
        public FeedEntry[] newArray(int size) {
            return new FeedEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
