/*
 * Shows the FAQ as an expandable list whose groups are questions and whose single child under each
 * group is its answer. onCreate pairs two string arrays by index into a map from question text to
 * a one-element answer list. The inner adapter finds children through that map using the question
 * at the group position.
 */
package com.bravario.android.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.component.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FAQActivity extends BaseActivity {
	
    ExpandableListView listView;
    FaqAdapter adapter;
    List<String> questions;
    HashMap<String, List<String>> answersByQuestion;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.faq);
        finishIfNotLoggedIn = false;
        setContentView(R.layout.sam_faq);
        
        listView = (ExpandableListView) findViewById(R.id.expListView);
        
        questions = new ArrayList<String>();
        answersByQuestion = new HashMap<String, List<String>>();
        List<String> answers = new ArrayList<String>();
        
        // The two resource arrays must line up: answer i belongs to question i, and a shorter
        // answers array makes get(i) throw.
        questions = Arrays.asList(getResources().getStringArray(R.array.faq_questions));
        answers = Arrays.asList(getResources().getStringArray(R.array.faq_answers));
        
        List<String> answersList;
        // Keys are the question strings, so identical questions share one entry: with questions
        // {"A","A"} and answers {"x","y"}, both groups show y.
        for(int i = 0; i < questions.size(); i++) {
        	answersList = new ArrayList<String>();
        	answersList.add(answers.get(i));
        	answersByQuestion.put(questions.get(i), answersList);
        }
        
        adapter = new FaqAdapter(this, questions, answersByQuestion);
        listView.setAdapter(adapter);
    }
    
    /**
     * Reads groups and children straight from the list and map it was given, so later changes to
     * them show on the next redraw.
     */
    public final class FaqAdapter extends BaseExpandableListAdapter {
    	 
        private Context context;
        private List<String> questions;
        private HashMap<String, List<String>> answersByQuestion;
     
        public FaqAdapter(Context context, List<String> questions,
                HashMap<String, List<String>> answersByQuestion) {
            this.context = context;
            this.questions = questions;
            this.answersByQuestion = answersByQuestion;
        }
     
        @Override
        public final Object getChild(int groupPosition, int childPosititon) {
            // Looks up by question text, so a group whose question has no map entry throws a
            // NullPointerException here and in getChildrenCount.
            return this.answersByQuestion.get(this.questions.get(groupPosition))
                    .get(childPosititon);
        }
     
        @Override
        public final long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions and do not follow an item if the data changes; hasStableIds
            // reports false to match.
            return childPosition;
        }
     
        @Override
        public final View getChildView(int groupPosition, final int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
     
            final String childText = (String) getChild(groupPosition, childPosition);
     
            // Inflates only when the list offers no recycled view; a reused view just gets its
            // text replaced.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.faq_answers, null);
            }
     
            TextView txtListChild = (TextView) convertView.findViewById(R.id.lblFAQAnswer);
            txtListChild.setText(childText);
            return convertView;
        }
     
        @Override
        public final int getChildrenCount(int groupPosition) {
            return this.answersByQuestion.get(this.questions.get(groupPosition)).size();
        }
     
        @Override
        public final Object getGroup(int groupPosition) {
            return this.questions.get(groupPosition);
        }
     
        @Override
        public final int getGroupCount() {
            return this.questions.size();
        }
     
        @Override
        public final long getGroupId(int groupPosition) {
            return groupPosition;
        }
     
        @Override
        public final View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            String headerTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.faq_questions, null);
            }
     
            TextView lblListHeader = (TextView) convertView
                    .findViewById(R.id.lblFAQQuestion);
            // Questions are drawn bold; answers keep the style set in their layout.
            lblListHeader.setTypeface(null, Typeface.BOLD);
            lblListHeader.setText(headerTitle);
     
            return convertView;
        }
     
        @Override
        public final boolean hasStableIds() {
            return false;
        }
     
        @Override
        public final boolean isChildSelectable(int groupPosition, int childPosition) {
            // Answers cannot be selected, so tapping one does nothing.
            return false;
        }
    }
}
