package com.bravario.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.host.AppHost;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a person does on the home menu and the list screens: tap a menu row, a list row, a context-menu item. */
final class ListScreens {

  private ListScreens() {
  }

  /** Taps the home menu row with this title and runs until quiet; returns the screen on top. */
  static Activity openFromHome(Activity home, int titleRes) {
    RecyclerView menu = home.findViewById(R.id.sam_home_sliding_menu);
    menu.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    menu.layout(0, 0, 360, 2000);
    String title = home.getString(titleRes);
    for (int i = 0; i < menu.getChildCount(); i++) {
      View row = menu.getChildAt(i);
      if (texts(row).contains(title)) {
        row.performClick();
        return AppHost.run();
      }
    }
    throw new AssertionError("no menu row " + title);
  }

  /** The texts of the visible text views under the view. */
  static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    if (view.getVisibility() != View.VISIBLE) {
      return texts;
    }
    if (view instanceof TextView) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return texts;
  }

  /** The texts of the list's rows, one string per row. */
  static List<String> rows(Activity list) {
    ListView listView = list.findViewById(R.id.list);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < listView.getChildCount(); i++) {
      rows.add(String.join(" ", texts(listView.getChildAt(i))));
    }
    return rows;
  }

  /** Taps the row that shows the user, then the context-menu item with this title; runs until quiet. */
  static Activity choose(Activity list, String user, int itemRes) {
    tapRow(list, user);
    Dialog menu = ShadowDialog.getLatestDialog();
    ListView items = ((AlertDialog) menu).getListView();
    String title = list.getString(itemRes);
    for (int i = 0; i < items.getCount(); i++) {
      if (items.getItemAtPosition(i).toString().equals(title)) {
        items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
        return AppHost.run();
      }
    }
    throw new AssertionError("no menu item " + title);
  }

  /** Taps the row that shows the user and runs until quiet. */
  static Activity tapRow(Activity list, String user) {
    ListView listView = list.findViewById(R.id.list);
    for (int i = 0; i < listView.getChildCount(); i++) {
      View row = listView.getChildAt(i);
      if (texts(row).contains(user)) {
        int position = listView.getPositionForView(row);
        listView.performItemClick(row, position, listView.getItemIdAtPosition(position));
        return AppHost.run();
      }
    }
    throw new AssertionError("no row " + user + " in " + rows(list));
  }
}
