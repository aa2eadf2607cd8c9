/*
 * Shows MediaItem thumbnails in a RecyclerView and reports taps on them. Each bind links the item
 * to the ImageView that shows it and draws a loading placeholder until the item has a URI. It also
 * installs a click handler that looks the item up by its current adapter position and passes it to
 * the listener only once its URI is set.
 */
package com.galvoto.kiddocode.canvas;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galvoto.kiddocode.R;

import java.util.List;

/**
 * an Adapter for displaying a list of media thumbnails
 */
public class MediaAdapter extends RecyclerView.Adapter
{
    //
    // instance variables
    //
    private List<MediaItem> items;
    /**
     * Must be set before a thumbnail that has a URI is tapped, because the click handler calls it
     * without a null check.
     */
    private MediaItem.MediaItemListener listener;


    public MediaAdapter (List<MediaItem> newItems)
    {
        items = newItems;
    }

    public ThumbnailHolder inflateHolder (ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item, null);
        return new ThumbnailHolder(view);
    }

    public void setListener (MediaItem.MediaItemListener newListener)
    {
        listener = newListener;
    }

    public void bindThumbnail (@NonNull ThumbnailHolder holder, int position)
    {
        MediaItem curItem = items.get(position);
        // The item is pointed at the view it is now bound to, since holders are reused across
        // positions.
        curItem.setImageView(holder.thumbnail);
        if (curItem.getUri() == null)
            holder.thumbnail.setImageResource(R.drawable.sk_loading);
        else
            holder.thumbnail.setImageURI(curItem.getUri());
        holder.thumbnail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // The position is read at click time rather than captured at bind time, because
                // the list may have shifted. NO_POSITION means the holder no longer shows an item.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;
                MediaItem item = items.get(pos);
                if (item.hasUri())
                    listener.onSelected(item);
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    //
    // override RecyclerView.Adapter
    //
    @Override
    public int getItemCount()
    {
        // A null list counts as empty.
        int result = 0;
        if (items != null)
            result = items.size();
        return result;
    }

    @Override
    public void onBindViewHolder (@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only creates ThumbnailHolders.
        ThumbnailHolder thumbnailHolder = (ThumbnailHolder) holder;
        bindThumbnail(thumbnailHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder result = inflateHolder(parent, viewType);
        return result;
    }

    //---------------------------------------------------------------------------------------------
    //
    // ThumbnailHolder
    //
    class ThumbnailHolder extends RecyclerView.ViewHolder
    {
        //
        // instance variables
        //
        protected ImageView thumbnail;

        public ThumbnailHolder (View v)
        {
            super(v);
            thumbnail = (ImageView) v.findViewById(R.id.mediaThumbnail);
        }
    }
}
