/*
 * Represents one promotion with its dates, image size, the viewer's like and comment state,
 * counters and an optional comment list, and parcels it for passing between Android components.
 * writeToParcel and the Parcel constructor, reached through CREATOR, move the fields in one fixed
 * order, with a presence byte before commentsList so that a null list survives. keywords is not
 * part of the parceled data, and both constructors start it as an empty list.
 */
package com.selribex.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Promotion implements Parcelable {

    /**
     * Counters and flags start at zero and keywords starts as an empty list. commentsList stays
     * null until it is assigned.
     */
    public Promotion(){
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

    /**
     * This order is the wire format shared with the Parcel constructor, so changing one side
     * without the other misreads every later field.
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

        // 0x00 marks a null commentsList with nothing after it, and 0x01 is followed by the list
        // written with writeList.
        if (commentsList == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(commentsList);
        }
        dest.writeByte(this.merchantFollowing);
    }

    protected Promotion(Parcel in) {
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

        // Only a 0x01 marker restores the comments, rebuilt with Comment's class loader. Otherwise
        // commentsList is left null.
        if (in.readByte() == 0x01) {
            commentsList = new ArrayList<>();
            in.readList(commentsList, Comment.class.getClassLoader());
        } else {
            commentsList = null;
        }
        this.merchantFollowing = in.readByte();
    }

    public static final Creator<Promotion> CREATOR = new Creator<Promotion>() {
        @Override
        public Promotion createFromParcel(Parcel in) {
            return new Promotion(in);
        }

        @Override
        public Promotion[] newArray(int size) {
            return new Promotion[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
