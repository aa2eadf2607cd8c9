/*
 * Shows a dialog that pages through server lists of images or sprites, fetches any listed item not
 * yet known locally, and lets the user pick one to hand to the media manager. One shared instance
 * is reused; markReloadPending and setTargetKey are set before showing it, and onStart applies the
 * pending reset and requests a page while no page count is known. List responses fill the grid
 * and, on the first non-empty one, size the page indicator. Per-item results come back through the
 * other callbacks, which save bytes to disk and update the matching grid cell. The indicator shows
 * page numbers five at a time; the arrows move that window, and tapping a number requests that
 * page.
 */
package com.galvoto.kiddocode.canvas;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.api.FileBytesListener2;
import com.galvoto.kiddocode.api.PagingListener;
import com.galvoto.kiddocode.api.SpriteSheetListener;
import com.galvoto.kiddocode.api.WebServiceClient;
import com.galvoto.kiddocode.media.MediaManager;
import com.galvoto.kiddocode.storage.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaBrowserFragment extends DialogFragment implements PagingListener, FileBytesListener2, SpriteSheetListener
{
    private View rootView;
    /**
     * Created lazily by getInstance and reused, so paging state, selection and target key persist
     * between showings of the dialog.
     */
    private static MediaBrowserFragment instance;

    private List<MediaItem> items;
    private RecyclerView mediaRecyclerView;
    private MediaAdapter mediaAdapter;
    private ImageView selectedView;
    private Drawable selectedForeground;
    private Drawable defaultForeground;
    private Button imagesButton;
    private Button spriteButton;

    private List<PageIndicatorItem> pages;
    private RecyclerView pageIndicatorRecyclerView;
    private PageIndicatorAdapter pageAdapter;
    private ImageView prevButton;
    private ImageView nextButton;

    /**
     * Set by markReloadPending and consumed once in onStart through applyPendingReload.
     */
    private boolean reloadPending = false;
    /**
     * Becomes true at the end of onCreateView; resetPaging and applyPendingReload skip view work
     * until then because the lists, adapters and arrow buttons are created there.
     */
    private boolean viewCreated = false;

    private String mediaType = "image";
    /**
     * Items requested per page, and the divisor that turns the total record count into pageCount.
     */
    private final int requestLimit = 10;
    /**
     * 1-based page last requested; onSuccess sets up page counts only for a response to this page.
     */
    private int currentRequestPage = 1;
    /**
     * Width of the page-indicator window: refreshPage shows this many page numbers at a time.
     */
    private final int columnCount = 5;
    /**
     * -1 means unknown: pageCount and totalItems stay -1 until a list response with records
     * arrives, and currentPage is the 1-based index of the indicator window.
     */
    private int pageCount = -1;
    private int totalItems = -1;
    private int currentPage = -1;
    private int previousIndex = -1;

    /**
     * Passed to retrySpriteLoad when the user chooses an item; cleared whenever the dialog closes
     * through closeDialog.
     */
    private String targetKey = null;
    /**
     * Name of the tapped item, or null when nothing is selected; Choose acts only when it is set.
     */
    private String selectedPath = null;

    private final Handler handler = new Handler();

    private Uri toUri(File file) { return Uri.fromFile(file); }

    /**
     * Creates the shared fragment on the first call and returns that same object afterwards.
     */
    public static MediaBrowserFragment getInstance()
    {
        if (null == instance)
            instance = new MediaBrowserFragment();

        return instance;
    }

    public void markReloadPending() { reloadPending = true; }

    public void setTargetKey(String key) { targetKey = key; }

    public MediaBrowserFragment()
    {
    }

    // Tab selection
    private void selectTab(Button buttonToSelect, Button buttonToDeselect)
    {
        // Callers pass the other tab first: the first button becomes enabled and blue so it can be
        // tapped, while the second, the tab now shown, is disabled and gets the indicator
        // background. The images click calls selectTab(spriteButton, imagesButton), for example.
        buttonToSelect.setEnabled(true);
        buttonToSelect.setTextColor(getResources().getColor(R.color.colorLightBlue));
        buttonToSelect.setBackground(null);

        buttonToDeselect.setEnabled(false);

        buttonToDeselect.setTextColor(getResources().getColor(R.color.tdpkit_bgcolor_gray));
        buttonToDeselect.setBackgroundResource(R.drawable.page_indicator);
    }

    // Selected item
    private void selectView(ImageView view)
    {
        // View foregrounds exist only from API 23 (M); on older devices only the selectedView
        // reference changes. The old cell gets the white frame back before the new one gets the
        // blue frame.
        if (this.selectedView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            this.selectedView.setForeground(this.defaultForeground);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.setForeground(this.selectedForeground);

        this.selectedView = view;
    }

    private void showImages()
    {
        // Switching type clears paging and then requests page 1 of the new type; a late response
        // for the old type is dropped by the mediaType check in onSuccess.
        mediaType = "image";
        this.resetPaging();
        this.loadPage();
    }

    private void showSprites()
    {
        mediaType = "sprite";
        this.resetPaging();
        this.loadPage();
    }

    /**
     * Requests currentRequestPage of mediaType with requestLimit items; the result arrives
     * asynchronously in onSuccess(String, int, int, List).
     */
    private void loadPage()
    {
        // Load the current page
        WebServiceClient.getInstance().listMediaRepo(this, this.mediaType,
                this.currentRequestPage, this.requestLimit);
    }

    private void resetPaging()
    {
        // Before the view exists the call does nothing and every field keeps its value. After it
        // exists, the reset returns to page 1 with counts of -1, so the next list response
        // rebuilds the indicator.
        if (this.viewCreated)
        {
            this.pages.clear();
            pageAdapter.notifyDataSetChanged();
            this.prevButton.setVisibility(View.INVISIBLE);
            this.nextButton.setVisibility(View.INVISIBLE);

            this.selectedView = null;
            this.selectedPath = null;
            this.currentRequestPage = 1;
            this.pageCount = -1;
            this.totalItems = -1;
            this.currentPage = -1;
            this.previousIndex = -1;
        }
   }

    private void refreshPage()
    {
        // Refresh the page index adapter based on the current page
        // and set the prev and next button visibility appropriately
        int startIndex = ((this.currentPage - 1) * this.columnCount) + 1;
        // Window currentPage covers numbers (currentPage-1)*5+1 through currentPage*5, clipped to
        // pageCount. With 23 records and a limit of 10, pageCount is 3, so window 1 shows 1 to 3.
        int endIndex = this.currentPage * this.columnCount;

        if (endIndex > this.pageCount)
            endIndex = this.pageCount;

        // The previous arrow appears only after the first window.
        if (this.currentPage > 1)
            this.prevButton.setVisibility(View.VISIBLE);
        else
            this.prevButton.setVisibility(View.INVISIBLE);

        // Next hides once the window reaches the last page: with pageCount 12, window 2 ends at 10
        // and keeps it visible, while window 3 ends at 12 and hides it.
        if (endIndex == this.pageCount)
            this.nextButton.setVisibility(View.INVISIBLE);
        else
            this.nextButton.setVisibility(View.VISIBLE);

        this.pages.clear();

        for (int page = startIndex; page <= endIndex; page++)
        {
            PageIndicatorItem p = new PageIndicatorItem();
            p.setPageNumber(page);
            this.pages.add(p);
        }

        // Highlights the page actually loaded, which may lie outside the window now shown.
        this.pageAdapter.setSelectedPage(this.currentRequestPage);
        this.pageAdapter.notifyDataSetChanged();
    }

    /**
     * The arrows only move the indicator window; no page is requested until a number is tapped.
     */
    private void previousPage()
    {
        this.currentPage--;
        this.refreshPage();
    }

    private void nextPage()
    {
        this.currentPage++;
        this.refreshPage();
    }

    /**
     * Clearing targetKey means a later showing has no target until setTargetKey is called again.
     */
    private void closeDialog()
    {
        this.targetKey = null;
        this.dismiss();
    }

    /**
     * When the view exists, the dialog also returns to the images tab (sprite button enabled,
     * images button disabled). The paging reset leaves pageCount at -1, so onStart then requests
     * page 1.
     */
    private void applyPendingReload()
    {
        if (this.reloadPending)
        {
            this.reloadPending = false;

            if (this.viewCreated)
            {
                mediaType = "image";
                this.selectTab(this.spriteButton, this.imagesButton);
            }

            this.resetPaging ();
        }
    }

    @Override
    public void onError(String message)
    {
        Log.e("SKMediaBrowserFragment", "onSKImageListError: " + message);
    }

    @Override
    public void onSuccess(String mediaType, int page, int totalRecords, List<String> items)
    {
        // A response for the other media type is dropped, such as an image list that arrives after
        // the user switched to sprites.
        if (!mediaType.equals(this.mediaType))
            return;

        // Page counts are set only once per reset, by the first non-empty response for the
        // requested page while totalItems is -1. Ceiling division: 23 records at limit 10 gives
        // (23+9)/10 = 3 pages.
        if (page > 0 && totalRecords > 0 && page == this.currentRequestPage && this.totalItems < 0)
        {
            this.totalItems = totalRecords;
            this.pageCount = (this.totalItems + this.requestLimit - 1) / this.requestLimit;
            this.currentPage = 1;

            this.refreshPage();
        }

        boolean downloadingImages = mediaType.equals("image");

        // The grid holds only the latest page, so earlier entries are removed before the new names
        // are added.
        this.items.clear();

        for (String s : items)
        {
            MediaItem item = new MediaItem(s);

            // An item the media manager already knows gets a file Uri at once if it has a local
            // path. Any other item is requested from the server under its own name: images as web
            // resources, sprites as file downloads.
            if (MediaManager.getInstance().registerSprite(s, mediaType))
            {
                String path = MediaManager.getInstance().getSpritePath(s);

                if (null != path)
                {
                    File file = new File(path);
                    item.setUri(this.toUri(file));
                }
            }
            else
            {
                if (downloadingImages)
                    WebServiceClient.getInstance().fetchWebResource(this, s, s, "ui");
                else
                    WebServiceClient.getInstance().downloadFile(this, s, "ui");
            }

            this.items.add(item);
        }

        mediaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSuccess(String name, String type, String spriteJsonPath, int rows, int cols)
    {
        // Records the sheet's row and column counts, then fetches its resource under the sprite
        // name so the byte callback can match it to the grid item of that name.
        MediaManager.getInstance().updateSpriteSize(name, spriteJsonPath, rows, cols);
        WebServiceClient.getInstance().fetchWebResource(this, spriteJsonPath, name, "ui");
    }

    @Override
    public void onError2(String name, String message) {
        Log.e("SKMediaBrowserFragment", "onSKImageError: " + name + ", " + message);
    }

    @Override
    public void onSuccess(String name, String mediaType, String resourceName, byte[] data)
    {
        try {

            // Saves the bytes under resourceName, records the path for the name, then updates only
            // the first grid item with that name. An item no longer on the current page is left
            // alone. Any exception is printed and the grid stays as it was.
            String path = FileManager.getInstance().saveScratchFileWithDirs(resourceName, data);
            MediaManager.getInstance().setSpritePath(name, path);

            for (int i = 0; i < this.items.size(); i++)
            {
                MediaItem item = this.items.get(i);

                if (name == item.getName())
                {
                    item.setUri (this.toUri(new File (path)));
                    mediaAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public void onError(String name, String message) {
        Log.e("SKMediaBrowserFragment", "onSKSpriteError: " + name + ", " + message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.dialog_sk_media_browser, container, false);

        this.imagesButton = rootView.findViewById(R.id.SKMBBtnImages);
        this.spriteButton = rootView.findViewById(R.id.SKMBBtnSprite);

        // Images is the starting tab, so its button starts disabled and marked with the indicator
        // background.
        this.imagesButton.setEnabled(false);
        this.imagesButton.setBackgroundResource(R.drawable.page_indicator);
        this.imagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(spriteButton, imagesButton);
                showImages();
            }
        });

        this.spriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(imagesButton, spriteButton);
                showSprites();
            }
        });

        // Colored frames for selected/not-selected list items
        this.selectedForeground = getContext().getResources().getDrawable(R.drawable.grid_cell_blue_frame);
        this.defaultForeground = getContext().getResources().getDrawable(R.drawable.grid_cell_white_frame);

        // Media list
        this.items = new ArrayList<>();
        this.mediaAdapter = new MediaAdapter(this.items);

        // Selection needs the item's bound ImageView; an item without one is ignored, so
        // selectedPath changes only together with the highlighted frame.
        this.mediaAdapter.setListener(new MediaItem.MediaItemListener() {
            @Override
            public void onSelected(MediaItem item) {
                ImageView view = item.getImageView();

                if (null != view)
                {
                    selectedPath = item.getName();
                    selectView(view);
                }
            }
        });

        mediaRecyclerView = rootView.findViewById(R.id.media_recycler_view);
        // The grid's column count and the spacing decoration's span both use 5, so the offset math
        // lines up with the columns.
        mediaRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 5));
        mediaRecyclerView.setAdapter(this.mediaAdapter);
        mediaRecyclerView.addItemDecoration(new GridSpacingItemDecoration(5, 10, true));

        // Page indicators
        this.pages = new ArrayList<>();
        this.pageAdapter = new PageIndicatorAdapter(this.pages);
        this.pageAdapter.setListener(new PageIndicatorItem.PageSelectListener() {
            @Override
            public void onPageSelected(int pageIndex) {

                // Tapping the page already loaded does nothing; any other number becomes
                // currentRequestPage and is requested, and the reply replaces the grid.
                if (currentRequestPage != pageIndex)
                {
                    currentRequestPage = pageIndex;
                    loadPage();
                }
            }
        });

        this.pageIndicatorRecyclerView = rootView.findViewById(R.id.SKMBPageIndicator);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        this.pageIndicatorRecyclerView.setLayoutManager(layoutManager);
        this.pageIndicatorRecyclerView.setAdapter(this.pageAdapter);

        // Prev/next page buttons
        this.prevButton = (ImageView) rootView.findViewById(R.id.SKMBPrev);
        this.prevButton.setVisibility(View.INVISIBLE);
        this.prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousPage();
            }
        });

        this.nextButton = (ImageView) rootView.findViewById(R.id.SKMBNext);
        this.nextButton.setVisibility(View.INVISIBLE);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage();
            }
        });

        // Close and choose buttons
        Button closeBtn = rootView.findViewById(R.id.SKMBBtnClose);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        Button chooseBtn = rootView.findViewById(R.id.SKMBBtnChoose);
        chooseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both Close and Choose end in closeDialog, but only Choose with a selection calls
                // the media manager.
                if (null != selectedPath)
                    MediaManager.getInstance().retrySpriteLoad (targetKey, selectedPath);

                closeDialog();
            }
        });

        // The lists start empty, so onStart requests the current page again.
        this.pageCount = -1;
        this.totalItems = -1;

        // From here on resetPaging and applyPendingReload may touch the views.
        this.viewCreated = true;

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set the size of the dialog
        DisplayMetrics metrics = new DisplayMetrics();

        // Sizes the dialog to the full display height and 80% of its width, e.g. 720 px on a 900
        // px wide display.
        this.getDialog().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;
        int width = (int) (metrics.widthPixels * 0.80);

        this.getDialog().getWindow().setLayout(width, height);

        // The pending reload runs first, so its reset leaves pageCount at -1 and the check below
        // requests page 1. A pageCount still at -1 also covers a fresh view or an empty earlier
        // result.
        this.applyPendingReload ();

        if (this.pageCount < 0)
            this.loadPage();
    }

    // Space between cells in the media grid
    private class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int pSpanCount;
        private int pSpacing;
        private boolean pIncludeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            pSpanCount = spanCount;
            pSpacing = spacing;
            pIncludeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            // With edges, each cell's left and right insets share the spacing. For 5 columns and
            // spacing 10, column 0 gets left 10 and right 2, column 1 gets 8 and 4, and column 4
            // gets 2 and 10, so every gap between neighbors is 10.
            int position = parent.getChildAdapterPosition(view);
            int column = position % pSpanCount;

            if (pIncludeEdge)
            {
                outRect.left = pSpacing - column * pSpacing / pSpanCount;
                outRect.right = (column + 1) * pSpacing / pSpanCount;

                // Only the first row gets a top inset, while every row gets a bottom one, so rows
                // are separated by a single spacing.
                if (position < pSpanCount)
                    outRect.top = pSpacing;

                outRect.bottom = pSpacing;
            }
            else
            {
                // Without edges the outer sides get nothing: column 0 has left 0, the last column
                // has right 10 - 5*10/5 = 0, and only rows after the first get a top gap.
                outRect.left = column * pSpacing / pSpanCount;
                outRect.right = pSpacing - (column + 1) * pSpacing / pSpanCount;

                if (position >= pSpanCount)
                    outRect.top = pSpacing;
            }
        }
    }
}
