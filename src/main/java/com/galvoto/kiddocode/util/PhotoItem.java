/*
 * Data for one row shown by PhotoAdapter: a URI loaded into the thumbnail, a label rendered as
 * HTML, and a path. The adapter writes the position and thumbnail on every bind, so these reflect
 * the most recent bind.
 */
package com.galvoto.kiddocode.util;

import android.net.Uri;
import android.widget.ImageView;

/**
 * Representation of item displayed by the {@link PhotoAdapter} instance
 */
public class PhotoItem
{
	private int position;
	private Uri uri;
	/**
	 * Holds the ImageView from the most recent bind; RecyclerView reuses row views, so it may
	 * later show a different item.
	 */
	private ImageView thumbnail;
	private String label;
	private String path;

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public void setUri(Uri uri)
	{
		this.uri = uri;
	}

	public void setThumbnail(ImageView thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getLabel()
	{
		return label;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}

	public Uri getUri()
	{
		return uri;
	}

	public ImageView getThumbnail()
	{
		return thumbnail;
	}
}
