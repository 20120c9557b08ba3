/*
 * Binds a list of menu items to RecyclerView rows that show each item's title and icon.
 * onCreateViewHolder inflates a row and wraps it in a holder that listens for clicks, and
 * onBindViewHolder fills the views by position. A click records the clicked position in
 * selectedPosition, asks for every row to be rebound, and forwards the click to itemClickListener
 * if one is set. The items list is held by reference, not copied.
 */
package com.bravario.android.data.provider;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.component.CheckableLinearLayout;
import com.bravario.android.data.model.SlidingMenuItem;

import java.util.List;

public final class SlidingMenuAdapter extends RecyclerView.Adapter {

    int selectedPosition = 2;
    List<SlidingMenuItem> items;
    public AdapterView.OnItemClickListener itemClickListener;
    private final Context context;

    public SlidingMenuAdapter(Context context, List<SlidingMenuItem> objects) {
        this.context = context;
        this.items = objects;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.sam_item_sliding_panel, parent, false);
        SlidingMenuViewHolder slidingMenuViewHolder = new SlidingMenuViewHolder(view, this);

        return slidingMenuViewHolder;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    final class SlidingMenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final SlidingMenuAdapter adapter;
        final TextView titleView;
        final ImageView iconView;
        private final CheckableLinearLayout rowLayout;

        SlidingMenuViewHolder(View view, SlidingMenuAdapter adapter) {
            super(view);
            this.adapter = adapter;
            titleView = (TextView) view.findViewById(R.id.txtView);
            iconView = (ImageView) view.findViewById(R.id.imageView);
            rowLayout = (CheckableLinearLayout) view.findViewById(R.id.rowMain);

            view.setOnClickListener(this);
            // Both the row and its rowMain layout get this listener, so a tap that the inner
            // layout consumes still reaches onClick.
            rowLayout.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            selectedPosition = getAdapterPosition();
            // Rebinds every row from 0 to the item count, so all rows can redraw after the
            // selection moves.
            SlidingMenuAdapter.this.notifyItemRangeChanged(0, items.size());
            if (adapter.itemClickListener != null) {
                // RecyclerView is not an AdapterView, so the parent argument is null; getItemId
                // gives RecyclerView.NO_ID unless the adapter enables stable ids.
                adapter.itemClickListener.onItemClick(null, itemView, getAdapterPosition(), getItemId());
            }
        }

    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SlidingMenuViewHolder slidingMenuViewholder = (SlidingMenuViewHolder) viewHolder;
        // An out-of-range position or a missing resource is caught and printed, which leaves the
        // row's views unchanged.
        try {
            slidingMenuViewholder.titleView.setText(slidingMenuViewholder.adapter.items.get(position).getTitle());
            slidingMenuViewholder.iconView.setImageResource(slidingMenuViewholder.adapter.items.get(position).getDrawableResource());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
