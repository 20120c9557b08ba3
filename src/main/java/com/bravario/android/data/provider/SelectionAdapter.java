/*
 * RecyclerView adapter that shows a list of strings and highlights the rows that match a filter
 * string. A row is checked with white text when it equals the filter ignoring case, or when its
 * text before " (" does. Any other row is unchecked with grey text. A click records
 * selectedPosition, rebinds every row and forwards the click to onItemClickListener with a null
 * parent view.
 */
package com.bravario.android.data.provider;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.component.CheckableLinearLayout;

import java.util.ArrayList;

public final class SelectionAdapter extends RecyclerView.Adapter {
    private final Context context;
    public AdapterView.OnItemClickListener onItemClickListener;
    /**
     * Written on each click, but binding decides the checked state from filter alone.
     */
    int selectedPosition = 0;
    ArrayList<String> items = null;
    String filter = "";

    /**
     * The holder listens for clicks on both its root view and the row layout, and both lead to the
     * same onClick.
     */
    final class SelectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final SelectionAdapter adapter;
        final TextView label;
        final CheckableLinearLayout row;

        SelectionViewHolder(View view, SelectionAdapter adapter) {
            super(view);
            this.adapter = adapter;
            this.label = (TextView) view.findViewById(R.id.txtView);
            this.row = (CheckableLinearLayout) view.findViewById(R.id.rowMain);
            view.setOnClickListener(this);
            this.row.setOnClickListener(this);
        }

        @Override
        public final void onClick(View view) {
            SelectionAdapter.this.selectedPosition = getAdapterPosition();
            SelectionAdapter selectionAdapter = SelectionAdapter.this;
            // Every row is rebound, not just the old and new selection.
            selectionAdapter.notifyItemRangeChanged(0, selectionAdapter.items.size());
            if (this.adapter.onItemClickListener != null) {
                this.adapter.onItemClickListener.onItemClick(null, itemView, getAdapterPosition(), getItemId());
            }
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SelectionViewHolder selectionViewHolder = (SelectionViewHolder) viewHolder;
        SelectionAdapter adapter = selectionViewHolder.adapter;

        try {
            // A null or blank filter leaves every row unchecked; -7829368 is the opaque grey
            // colour int and -1 is opaque white.
            if (adapter.filter == null || adapter.filter.trim().length() <= 0) {
                selectionViewHolder.row.setChecked(false);
                selectionViewHolder.label.setTextColor(-7829368);
            } else if (adapter.items.get(position).equalsIgnoreCase(adapter.filter)) {
                selectionViewHolder.row.setChecked(true);
                selectionViewHolder.label.setTextColor(-1);
            } else if (adapter.items.get(position).contains("(")) {
                // compare only the part before the bracketed suffix
                String[] split = adapter.items.get(position).trim().split(" \\(");
                // For example, the item "Red (3)" splits into ["Red", "3)"], so a filter of "red"
                // checks it.
                if (split.length <= 0 || split[0].trim().length() <= 0 || !split[0].equalsIgnoreCase(adapter.filter)) {
                    selectionViewHolder.row.setChecked(false);
                    selectionViewHolder.label.setTextColor(-7829368);
                } else {
                    selectionViewHolder.row.setChecked(true);
                    selectionViewHolder.label.setTextColor(-1);
                }
            } else {
                selectionViewHolder.row.setChecked(false);
                selectionViewHolder.label.setTextColor(-7829368);
            }

            selectionViewHolder.label.setText(adapter.items.get(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SelectionAdapter(Context context, ArrayList<String> items, String filter) {
        this.context = context;
        this.items = items;
        this.filter = filter;
    }

    @Override
    public final int getItemCount() {
        // items must not be null, since its size is read directly.
        return this.items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new SelectionViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sam_item_common_selection_edit, viewGroup, false), this);
    }
}
