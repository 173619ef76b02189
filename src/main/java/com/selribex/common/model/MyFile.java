/*
 * Wraps a Uri and a File so both can be passed between Android components as a Parcelable. Each
 * field is written with writeValue, which records its type so that a null field comes back as
 * null, and the Parcel constructor reads them in the same order.
 */
package com.selribex.common.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class MyFile implements Parcelable {

    public MyFile(){}

    public Uri fileUri;
    public File file;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.fileUri);
        dest.writeValue(this.file);
    }

    protected MyFile(Parcel in) {
        this.fileUri = (Uri) in.readValue(Uri.class.getClassLoader());
        this.file = (File) in.readValue(File.class.getClassLoader());
    }

    public static final Creator<MyFile> CREATOR = new Creator<MyFile>() {
        @Override
        public MyFile createFromParcel(Parcel in) {
            return new MyFile(in);
        }

        @Override
        public MyFile[] newArray(int size) {
            return new MyFile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
