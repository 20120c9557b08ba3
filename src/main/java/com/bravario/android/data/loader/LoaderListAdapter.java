/*
 * Lists loaders, showing each unfinished loader as a text row with its toString description and
 * each satisfied loader as an empty Space. The spacer positions are recomputed on every
 * notifyDataSetChanged, so rows only follow loader state when callers notify after changes.
 */
package com.bravario.android.data.loader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Space;
import android.widget.TextView;

import com.bravario.android.R;

import java.util.ArrayList;

public final class LoaderListAdapter extends ArrayAdapter<Loader> {

    ArrayList<Integer> spacerPositions;
    int layoutRes;

    public LoaderListAdapter(Context context, ArrayList<Loader> items) {
        super(context, R.layout.loader_list_item, items);

        // Created before notifyDataSetChanged, because the override below fills it.
        spacerPositions = new ArrayList<>();
        notifyDataSetChanged();

        this.layoutRes = R.layout.loader_list_item;
    }

    /**
     * Rebuilds spacerPositions from isSatisfied before the base class refreshes its views, so
     * getItemViewType sees current state; null items are skipped.
     */
    @Override
    public final void notifyDataSetChanged() {

        spacerPositions.clear();

        for (int i = 0; i < super.getCount(); i++) {
            Loader loader = super.getItem(i);
            if (loader != null) {
                if (loader.isSatisfied()) {
                    spacerPositions.add(i);
                }
            }
        }

        super.notifyDataSetChanged();
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {

        // Type 0 is a spacer and type 1 a text row, matching the two view types declared above.
        if (spacerPositions.contains(position)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        // Spacers get a fresh Space each time and ignore convertView; text rows reuse a recycled
        // view of type 1 together with its ViewHolder.
        if (getItemViewType(position) == 0) {
            return new Space(getContext());
        } else {
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutRes, parent, false);

                holder = new ViewHolder();

                holder.nameText = (TextView) convertView.findViewById(R.id.loader_name_text);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Loader loader = getItem(position);
            if (loader != null) {
                holder.nameText.setText(loader.toString());
            }
        }

        return convertView;
    }

    final class ViewHolder {
        TextView nameText;
    }
}
