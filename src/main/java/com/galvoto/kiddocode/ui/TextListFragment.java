/*
 * Shows a sorted list of strings in a swipeable DragListView inside a dialog and reports taps and
 * deletions, with the tag given to newInstance, to a weakly held callback. The arguments carry the
 * tag, the strings and a delete flag; onCreate turns each string into a TextItem whose id comes
 * from a per-fragment counter. ItemAdapter binds each item to a TextViewHolder, where a row click
 * calls the item's onAction, which sends onSelect. The row's delete button sends onDelete, then
 * removes the item and refreshes the list. Dragging is switched off, and left swipe is allowed
 * only when delete was requested.
 */
package com.galvoto.kiddocode.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galvoto.kiddocode.R;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.swipe.ListSwipeHelper;
import com.woxthebox.draglistview.swipe.ListSwipeItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TextListFragment extends BaseDialogFragment2 {

    private List<Item> items = new ArrayList<>();
    /**
     * Each new Item takes the current value and increments it, giving ids 0, 1, 2 and so on that
     * serve as stable row ids.
     */
    long nextId = 0;
    private boolean deleteEnabled;
    private String tag;
    private ItemAdapter adapter;
    /**
     * Held weakly so the fragment doesn't keep the callback alive; callbacks are skipped when
     * setListener was never called or the referent is gone.
     */
    private WeakReference<TextListCallback> listener;

    interface TextListCallback {
        void onSelect(String tag, String name);
        void onDelete(String tag, String name);
    }

    /**
     * Base for list entries; onAction is what a row click triggers.
     */
    private abstract class Item {
        long id;
        Item() {
            id = nextId++;
        }
        abstract void onAction();
    }

    private class TextItem extends Item {
        String text;
        TextItem(String name) {
            super();
            this.text = name;
        }
        @Override
        void onAction() {
            // The callback is looked up on every action, since the weak reference may have been
            // cleared in the meantime.
            TextListCallback callback = listener != null ? listener.get() : null;
            if (callback != null) {
                callback.onSelect(tag, text);
            }
        }
        /**
         * The callback is told before removal, and the item is removed even when there is no
         * callback.
         */
        void onDelete() {
            TextListCallback callback = listener != null ? listener.get() : null;
            if (callback != null) {
                callback.onDelete(tag, text);
            }
            removeItem(this);
        }
    }

    /**
     * The list is copied into an ArrayList for the bundle; the "tag", "titles" and "enableDelete"
     * keys are read back in onCreate.
     */
    public static TextListFragment newInstance(String title, List<String> items, boolean showDelete) {
        TextListFragment fragment = new TextListFragment();
        Bundle bundle = new Bundle();

        bundle.putString("tag", title);
        bundle.putStringArrayList("titles", new ArrayList<>(items));
        bundle.putBoolean("enableDelete", showDelete);
        fragment.setArguments(bundle);

        return fragment;
    }

    void removeItem(Item item) {
        // Removes the item from the fragment's list and redraws the adapter.
        items.remove(item);
        adapter.notifyDataSetChanged();
    }

    void setListener(TextListCallback listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tag = getArguments().getString("tag");
            deleteEnabled = getArguments().getBoolean("enableDelete");
            // Get strings list and rebuild list of text items
            ArrayList<String> texts = getArguments().getStringArrayList("titles");
            // Natural String order is case-sensitive, so ["b", "A", "a"] becomes "A", "a", "b".
            Collections.sort(texts);
            for (String text : texts) {
                items.add(new TextItem(text));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_text_list, container, false);

        // Built from the fragment's item list, so items must be filled by onCreate before the view
        // is created.
        adapter = new ItemAdapter(items);

        DragListView dragListView = (DragListView)view.findViewById(R.id.textListView);
        dragListView.getRecyclerView().addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        dragListView.setAdapter(adapter, true);
        // Dragging is off; rows are only tapped or swiped.
        dragListView.setDragEnabled(false);
        // Swipe start and end are ignored; deletion happens through each row's delete button.
        dragListView.setSwipeListener(new ListSwipeHelper.OnSwipeListenerAdapter() {
            @Override
            public void onItemSwipeStarted(ListSwipeItem item) {
            }

            @Override
            public void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection) {
            }
        });
        return view;
    }

    /**
     * A raw DragItemAdapter, so the typed createHolder and bindHolder do the casts for the
     * overridden entry points.
     */
    private class ItemAdapter extends DragItemAdapter {

        ItemAdapter(List<Item> list) {
            setItemList(list);
        }

        public @NonNull BaseViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_textview, parent, false);
            // Passes rootLayout as the handle id and long-press drag as true, though dragging is
            // disabled on the list.
            return new TextViewHolder(view, R.id.rootLayout, true);
        }

        public void bindHolder(final @NonNull BaseViewHolder holder, int position) {
            // The base DragItemAdapter binding runs first, then the holder gets the Item at this
            // position.
            super.onBindViewHolder(holder, position);
            holder.bindItem((Item) mItemList.get(position));
        }

        @Override
        public long getUniqueItemId(int position) {
            // The id comes from the Item rather than the position, so rows keep their identity
            // after a removal.
            return ((Item) mItemList.get(position)).id;
        }

        @Override
        public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder holder, int position) {
            // Pass to a strongly typed bind method
            bindHolder((TextListFragment.BaseViewHolder)holder, position);
        }

        @Override
        public void onBindViewHolder(final @NonNull DragItemAdapter.ViewHolder holder, int position) {
            // Pass to a strongly typed bind method
            bindHolder((TextListFragment.BaseViewHolder)holder, position);
        }

        @Override
        public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Pass to a strongly typed create method
            return createHolder(parent, viewType);
        }
    }

    /**
     * Stores the bound Item so a row click can be dispatched to its onAction.
     */
    private class BaseViewHolder extends DragItemAdapter.ViewHolder {
        Item item;
        BaseViewHolder(final View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView, handleResId, dragOnLongPress);
        }

        void bindItem(Item item) {
            this.item = item;
        }

        @Override
        public void onItemClicked(View view) {
            item.onAction();
        }
    }

    private class TextViewHolder extends BaseViewHolder {

        TextView textView;
        Button deleteButton;

        TextViewHolder(final View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView, handleResId, dragOnLongPress);
            textView = (TextView)itemView.findViewById(R.id.textView);
            deleteButton = (Button)itemView.findViewById(R.id.deleteButton);

            // The row layout's root must be a ListSwipeItem; any other root throws while the
            // holder is being built.
            if (itemView instanceof ListSwipeItem) {
                ListSwipeItem swipeItem = (ListSwipeItem) itemView;

                swipeItem.setSwipeInStyle(ListSwipeItem.SwipeInStyle.SLIDE);

                // deleteEnabled is set in onCreate, before any holder is built, so the swipe
                // direction matches the argument.
                ListSwipeItem.SwipeDirection direction =
                        deleteEnabled ? ListSwipeItem.SwipeDirection.LEFT : ListSwipeItem.SwipeDirection.NONE;

                swipeItem.setSupportedSwipeDirection(direction);
            }
            else {
                throw new RuntimeException(this.toString() + ": view doesn't belong to ListSwipeItem");
            }
        }

        void resetTag() {
            // A recycled row view gets an empty tag before showing its new item.
            itemView.setTag("");
        }

        @Override
        void bindItem(Item item) {
            super.bindItem(item);
            // Only TextItem entries can be shown; any other Item throws during binding.
            if (!(item instanceof  TextItem)) {
                throw new RuntimeException(toString() + ": item doesn't belong to TextItem");
            }
            resetTag();
            final TextItem textItem = (TextItem)item;
            textView.setText(textItem.text);
            // A new listener is set on every bind so a recycled row deletes the item it currently
            // shows.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    textItem.onDelete();
                }
            });
        }
    }
}
