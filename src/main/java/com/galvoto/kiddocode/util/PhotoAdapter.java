/*
 * Binds a list of PhotoItem objects into RecyclerView rows inflated from the photo_item layout,
 * each showing a thumbnail and a title. On each bind the item is given its current position and
 * thumbnail view, and a tap on either view is passed, with that item, to the listener set through
 * setListener.
 */
package com.galvoto.kiddocode.util;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvoto.kiddocode.R;

import java.util.List;

/**
 * Adapter for displaying list of {@link PhotoItem} instances
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>
{
	private List<PhotoItem> items;
	private OnItemClickListener listener;

	public PhotoAdapter(List<PhotoItem> items)
	{
		this.items = items;
	}

	@Override
	public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.photo_item, null);
		return new PhotoViewHolder(v);
	}

	@Override
	public void onBindViewHolder(PhotoViewHolder holder, int position)
	{
		final PhotoItem item = items.get(position);
		item.setThumbnail(holder.thumbnail);
		item.setPosition(position);
		// The label is parsed as HTML, so markup in it is rendered rather than shown as plain
		// text.
		holder.title.setText(Html.fromHtml(item.getLabel()));
		holder.thumbnail.setImageURI(item.getUri());
		View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The listener field is read at click time, so setListener called after binding
				// still takes effect.
				listener.onItemClick(item);
			}
		};
		holder.thumbnail.setOnClickListener(clickListener);
		holder.title.setOnClickListener(clickListener);
	}

	public void setListener(OnItemClickListener listener)
	{
		this.listener = listener;
	}

	@Override
	public int getItemCount()
	{
		// A null list shows no rows.
		return (items != null) ? items.size() : 0;
	}

	class PhotoViewHolder extends RecyclerView.ViewHolder
	{
		protected TextView title;
		protected ImageView thumbnail;

		public PhotoViewHolder(View v)
		{
			super(v);
			thumbnail = (ImageView) v.findViewById(R.id.photoThumbnail);
			title = (TextView) v.findViewById(R.id.photoTitle);
		}
	}
}
