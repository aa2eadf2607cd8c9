/*
 * Holds a stencil's fetch address and expected MD5 and carries them between Android components as
 * a Parcelable. The parcel holds url and then md5, and the private constructor must read them in
 * that same order.
 */
package com.galvoto.kiddocode.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stencil of blocks a lesson uses: where to fetch it and the MD5 its content must have.
 */
public class BlockDefinition implements Parcelable
{
    public final String url;
    public final String md5;

    public BlockDefinition(String url, String md5) {
        this.url = url;
        this.md5 = md5;
    }

    private BlockDefinition(Parcel in) {
        url = in.readString();
        md5 = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the reading constructor; swapping these lines would exchange url
        // and md5 on the receiving side.
        out.writeString(url);
        out.writeString(md5);
    }

    public static final Parcelable.Creator<BlockDefinition> CREATOR = new Parcelable.Creator<BlockDefinition>() {
        @Override
        public BlockDefinition createFromParcel(Parcel in) {
            return new BlockDefinition(in);
        }

        @Override
        public BlockDefinition[] newArray(int size) {
            return new BlockDefinition[size];
        }
    };
}
