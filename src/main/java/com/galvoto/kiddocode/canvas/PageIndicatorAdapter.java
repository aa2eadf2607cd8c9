/*
 * Shows numbered page labels in a RecyclerView and highlights one selected page. The selection is
 * kept as a page number plus the single TextView now drawn highlighted. setSelectedPage clears the
 * old highlight and records the number, and a later bind of the matching item highlights its view.
 * A tap moves the highlight to the tapped label and reports its page number to the listener.
 */
package com.galvoto.kiddocode.canvas;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvoto.kiddocode.R;

import java.util.List;

/**
 * an Adapter for displaying a list of page indicators
 */
public class PageIndicatorAdapter extends RecyclerView.Adapter
{
    //
    // instance variables
    //
    private List<PageIndicatorItem> items;
    private PageIndicatorItem.PageSelectListener listener;
    /**
     * The one label currently drawn highlighted, or null. Keeping it lets the highlight be removed
     * without searching the list.
     */
    private TextView selectedView = null;
    /**
     * -1 means no page is selected until setSelectedPage is called.
     */
    private int selectedPage = -1;

    public PageIndicatorAdapter (List<PageIndicatorItem> newItems)
    {
        items = newItems;
    }

    public PageIndicatorHolder inflateHolder (ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_indicator_item, null);
        return new PageIndicatorHolder(view);
    }

    /**
     * Only removes the old highlight. The new page shows highlighted when its row is next bound,
     * for example after the caller notifies the adapter of a change.
     */
    public void setSelectedPage (int page)
    {
        if (selectedView != null)
        {
            selectedView.setBackgroundResource(R.drawable.page_indicator);
            selectedView = null;
        }
        selectedPage = page;
    }

    public void setListener (PageIndicatorItem.PageSelectListener newListener)
    {
        listener = newListener;
    }

    public void bindPageItem (@NonNull PageIndicatorHolder holder, int position)
    {
        PageIndicatorItem item = items.get(position);
        item.setView(holder.label);
        // Bound views that do not match are reset to the normal background here.
        if (item.getPageNumber() == selectedPage)
        {
            selectedView = item.getView();
            selectedView.setBackgroundResource(R.drawable.page_indicator_selected);
        }
        else
            holder.label.setBackgroundResource(R.drawable.page_indicator);
        holder.label.setText(String.valueOf(item.getPageNumber()));
        holder.label.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // The current position is used because the list may have moved since binding;
                // NO_POSITION means the holder is detached.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION)
                    return;
                PageIndicatorItem item = items.get(adapterPosition);
                // Keeps a single highlight: the previous label is reset before the tapped one is
                // marked.
                if (selectedView != null)
                    selectedView.setBackgroundResource(R.drawable.page_indicator);
                item.getView().setBackgroundResource(R.drawable.page_indicator_selected);
                selectedView = item.getView();
                // The listener must be set before any tap, since it is called without a null
                // check.
                listener.onPageSelected(item.getPageNumber());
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
        PageIndicatorHolder pageItemHolder = (PageIndicatorHolder) holder;
        bindPageItem(pageItemHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder result = inflateHolder(parent, viewType);
        return result;
    }

    //---------------------------------------------------------------------------------------------
    //
    // PageIndicatorHolder
    //
    class PageIndicatorHolder extends RecyclerView.ViewHolder
    {
        //
        // instance variables
        //
        protected TextView label;

        public PageIndicatorHolder (View view)
        {
            super(view);
            label = (TextView) view.findViewById(R.id.piTxt);
        }
    }
}
