/*
 * Shows a list of file entries in a RecyclerView. onCreateViewHolder and onBindViewHolder forward
 * to typed helpers that inflate one row layout and fill in its name, modified time and size. A row
 * click looks up the item at the holder's current adapter position and hands it to the click
 * listener.
 */
package com.galvoto.kiddocode.ml;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvoto.kiddocode.R;

import java.util.List;

public class MlFileAdapter extends RecyclerView.Adapter {
    private List<MlFileItem> items;
    private MlFileItem.OnItemClickListener itemClickListener;

    public MlFileAdapter(List<MlFileItem> list) {
        // The caller's list object itself is kept, so the rows reflect what that list holds when
        // they are bound.
        items = list;
    }

    public FileViewHolder createFileViewHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.mlfile_item, parent, false);
        FileViewHolder holder = new FileViewHolder(view);
        return holder;
    }

    public void setOnItemClickListener(MlFileItem.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void bindViewHolder(@NonNull final FileViewHolder holder, int position) {
        MlFileItem item = items.get(position);
        // The item keeps this row's check image. Because RecyclerView reuses holders, the same
        // view can later be bound to another item.
        item.setThumbnail(holder.checkView);
        holder.nameView.setText(item.name);
        holder.lastModifiedView.setText(item.lastModified);
        holder.sizeView.setText(item.size);

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not bind time, so items that moved after
                // binding still resolve correctly. NO_POSITION, for a row being removed, is
                // ignored.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                MlFileItem item = items.get(adapterPosition);
                // setOnItemClickListener must have been called before any row is clicked.
                itemClickListener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows.
        return ((null != items) ? items.size() : 0);
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout itemLayout;
        protected TextView nameView;
        protected TextView lastModifiedView;
        protected TextView sizeView;
        protected ImageView checkView;

        public FileViewHolder(View view) {
            super(view);
            itemLayout = (LinearLayout) view.findViewById(R.id.mlfile_item);
            nameView = (TextView) view.findViewById(R.id.mlfile_item_name);
            lastModifiedView = (TextView) view.findViewById(R.id.mlfile_item_lastmodified);
            sizeView = (TextView) view.findViewById(R.id.mlfile_item_size);
            checkView = (ImageView) view.findViewById(R.id.mlfile_item_check);

            // Every new row starts with its check image hidden; items reach it through
            // setThumbnail.
            checkView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder only ever creates FileViewHolder instances.
        this.bindViewHolder((FileViewHolder) holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return this.createFileViewHolder(viewGroup, i);
    }
}
