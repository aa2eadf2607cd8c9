package com.galvoto.kiddocode.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the course screen: the text shown and the optional info behind its info button.
 */
public abstract class ListItem implements Parcelable
{
    public String label;
    public String info;

    protected ListItem(String label, String info) {
        this.label = label;
        this.info = info;
    }

    protected ListItem(Parcel in) {
        label = in.readString();
        info = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(label);
        out.writeString(info);
    }
}
