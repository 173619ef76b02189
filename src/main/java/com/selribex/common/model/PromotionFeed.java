/*
 * Carries the same promotion fields as Promotion, plus share fields naming who shared it and
 * merchant fields such as name, image, coordinates, a promotion count and a quote, as a
 * Parcelable. writeToParcel writes the promotion fields in the same order Promotion uses, followed
 * by merchantFollowing and then the share and merchant fields. The Parcel constructor, reached
 * through CREATOR, reads everything back in that order. commentsList is preceded by a presence
 * byte, while keywords is not parceled and starts empty in both constructors.
 */
package com.selribex.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PromotionFeed implements Parcelable {

    /**
     * Likes, comments and the viewer's flags start at zero and keywords starts as an empty list.
     * commentsList and every share and merchant field stay at their defaults until assigned.
     */
    public PromotionFeed(){
        myLike = 0;
        myComment = 0;
        likes = 0;
        comments = 0;
        keywords = new ArrayList<>();
    }

    public String
            id,
            idMerchant,
            name,
            description,
            image;
    public int
            imageWidth,
            imageHeight;
    public long
            dateStart,
            dateEnd,
            dateCreate,
            dateUpdate;

//    POST STATUS
    public byte myLike;
    public byte myComment;
    public long likes;
    public long comments;

    public ArrayList<BasicData> keywords;
    public ArrayList<Comment> commentsList;

//    MERCHANT DATA
    public byte merchantFollowing;

//    SHARE DATA
    public String
            id_share,
            sharer_id,
            sharer_user_name,
            sharer_full_name,
            sharer_image;
    public String
            merchant_name,
            merchant_image,
            promo_image,
            quote;
    public float merchant_lat;
    public float merchant_lon;
    public long merchant_promos;

    /**
     * The sequence below is the wire format. Each write pairs with the read at the same position
     * in the Parcel constructor, so any insertion or reordering must be mirrored there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.idMerchant);
        dest.writeLong(this.dateStart);
        dest.writeLong(this.dateEnd);
        dest.writeLong(this.dateCreate);
        dest.writeLong(this.dateUpdate);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.image);
        dest.writeInt(this.imageWidth);
        dest.writeInt(this.imageHeight);
        dest.writeByte(this.myLike);
        dest.writeByte(this.myComment);
        dest.writeLong(this.likes);
        dest.writeLong(this.comments);

        // A 0x00 marker means commentsList was null and nothing follows. 0x01 means writeList
        // output comes next.
        if (commentsList == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(commentsList);
        }
        dest.writeByte(this.merchantFollowing);
        // The share and merchant fields follow merchantFollowing. merchant_lat, merchant_lon and
        // merchant_promos sit between merchant_image and promo_image, and the reader must keep
        // that interleaving.
        dest.writeString(this.id_share);
        dest.writeString(this.sharer_id);
        dest.writeString(this.sharer_user_name);
        dest.writeString(this.sharer_full_name);
        dest.writeString(this.sharer_image);
        dest.writeString(this.merchant_name);
        dest.writeString(this.merchant_image);
        dest.writeFloat(this.merchant_lat);
        dest.writeFloat(this.merchant_lon);
        dest.writeLong(this.merchant_promos);
        dest.writeString(this.promo_image);
        dest.writeString(this.quote);
    }

    protected PromotionFeed(Parcel in) {
        keywords = new ArrayList<>();
        this.id = in.readString();
        this.idMerchant = in.readString();
        this.dateStart = in.readLong();
        this.dateEnd = in.readLong();
        this.dateCreate = in.readLong();
        this.dateUpdate = in.readLong();
        this.name = in.readString();
        this.description = in.readString();
        this.image = in.readString();
        this.imageWidth = in.readInt();
        this.imageHeight = in.readInt();
        this.myLike = in.readByte();
        this.myComment = in.readByte();
        this.likes = in.readLong();
        this.comments = in.readLong();

        // Only 0x01 rebuilds the comment list, using Comment's class loader. Any other marker
        // leaves commentsList null.
        if (in.readByte() == 0x01) {
            commentsList = new ArrayList<>();
            in.readList(commentsList, Comment.class.getClassLoader());
        } else {
            commentsList = null;
        }
        this.merchantFollowing = in.readByte();
        // Reads the share and merchant strings, the two floats and the long in the exact write
        // order, ending with promo_image and quote.
        this.id_share = in.readString();
        this.sharer_id = in.readString();
        this.sharer_user_name = in.readString();
        this.sharer_full_name = in.readString();
        this.sharer_image = in.readString();
        this.merchant_name = in.readString();
        this.merchant_image = in.readString();
        this.merchant_lat = in.readFloat();
        this.merchant_lon = in.readFloat();
        this.merchant_promos = in.readLong();
        this.promo_image = in.readString();
        this.quote = in.readString();
    }

    /**
     * Android looks up this public static final CREATOR to rebuild PromotionFeed objects and
     * arrays from a Parcel.
     */
    public static final Creator<PromotionFeed> CREATOR = new Creator<PromotionFeed>() {
        @Override
        public PromotionFeed createFromParcel(Parcel in) {
            return new PromotionFeed(in);
        }

        @Override
        public PromotionFeed[] newArray(int size) {
            return new PromotionFeed[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
