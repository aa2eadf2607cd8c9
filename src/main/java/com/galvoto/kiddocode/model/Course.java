/*
 * A course row built on ListItem: the parent keeps the name as the label and the description as
 * the info, and the parcel adds only the id after the two fields ListItem writes.
 */
package com.galvoto.kiddocode.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A course from the server; its name is the row label and its description the row info.
 */
public class Course extends ListItem
{
    public final String id;
    public final String name;

    public Course(String id, String name, String description) {
        super(name, description);
        this.id = id;
        this.name = name;
    }

    private Course(Parcel in) {
        super(in);
        id = in.readString();
        // The name is not written to the parcel; it is rebuilt from the label the parent just
        // read, so the name and the label stay equal.
        name = label;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(id);
    }

    public static final Parcelable.Creator<Course> CREATOR = new Parcelable.Creator<Course>() {
        @Override
        public Course createFromParcel(Parcel in) {
            return new Course(in);
        }

        @Override
        public Course[] newArray(int size) {
            return new Course[size];
        }
    };
}
