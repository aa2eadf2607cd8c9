/*
 * Pairs a page number with the TextView currently displaying it, so the adapter can restyle that
 * label. PageSelectListener receives the number of a tapped page.
 */
package com.galvoto.kiddocode.canvas;

import android.widget.TextView;

/**
 * represents an item in the page indicator
 */
public class PageIndicatorItem
{
    //
    // instance variables
    //
    private int pageNumber;
    private TextView view;

    public int getPageNumber()
    {
        return pageNumber;
    }

    public void setPageNumber (int newPageNum)
    {
        pageNumber = newPageNum;
    }

    public void setView (TextView newView)
    {
        view = newView;
    }

    public TextView getView()
    {
        return view;
    }

    //
    // event handling
    //
    public interface PageSelectListener
    {
        void onPageSelected (int page);
    }
}
