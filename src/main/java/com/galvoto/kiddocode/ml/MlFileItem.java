/*
 * Holds one file row's display text and index, plus a reference to the row's image view once it is
 * bound. Click listeners receive the whole item.
 */
package com.galvoto.kiddocode.ml;

import android.widget.ImageView;

/**
 * File item for the ML file list
 */
public class MlFileItem {
    public int index;
    public String name;
    public String lastModified;
    public String size;

    public ImageView thumbnail = null;

    public MlFileItem(int i, String n, String t, String s) {
        index = i;
        name = n;
        lastModified = t;
        size = s;
    }

    public void setThumbnail(ImageView view) {
        thumbnail = view;
    }

    public static interface OnItemClickListener {
        public void onItemClick(MlFileItem item);
    }
}
