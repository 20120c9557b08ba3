/*
 * Shows the end-of-results view for a search. Its change-criteria button asks the host SamActivity
 * to reopen search and logs an error when the host is something else. It also upper-cases the "or"
 * label at runtime.
 */
package com.bravario.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.activity.SamActivity;
import com.bravario.android.util.AppLog;

public class SearchResultsEndFragment extends Fragment {

    static final String logTag = "SAM" + SearchResultsEndFragment.class.getSimpleName();

    /**
     * Plain factory with no arguments.
     */
    public static SearchResultsEndFragment newInstance() {
        return new SearchResultsEndFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.sam_search_results_end, container, false);

        root.findViewById(R.id.sam_auto_change_criteria).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                // Only a SamActivity host can open search; a null or other host gets only a log
                // entry.
                if (activity != null && activity instanceof SamActivity) {
                    ((SamActivity) activity).openSearch();
                } else {
                    AppLog.logError(logTag, "onAutoExpandCriteria has no activity!?", null);
                }

            }
        });

        TextView orView = (TextView) root.findViewById(R.id.sam_search_end_or);
        // Upper-cases using the default locale, so the label text in the resource can stay in
        // normal case.
        orView.setText(orView.getText().toString().toUpperCase());
        return root;
    }
}
