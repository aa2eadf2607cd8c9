/*
 * Holds one entry of the media panel: a name, a URI that can be set after construction, and the
 * ImageView currently showing it. hasUri tells whether the entry can be picked yet.
 */
package com.galvoto.kiddocode.canvas;

import android.net.Uri;
import android.widget.ImageView;

/**
 * represents an item in the media resource panel
 */
public class MediaItem
{

    //
    // instance variables
    //
    private String name;
    /**
     * Null until setUri is called.
     */
    private Uri uri;
    private ImageView imageView;

    public MediaItem (String newName)
    {
        name = newName;
    }

    public String getName()
    {
        return name;
    }

    public void setUri (Uri newUri)
    {
        uri = newUri;
    }

    public void setImageView (ImageView newView)
    {
        imageView = newView;
    }

    public boolean hasUri()
    {
        return (uri != null);
    }

    public Uri getUri()
    {
        return uri;
    }

    public ImageView getImageView()
    {
        return imageView;
    }

    //
    // event handling
    //

    public interface MediaItemListener
    {
        void onSelected (MediaItem item);
    }

}
