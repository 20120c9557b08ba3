/*
 * Shows a single-choice list for one registration field and returns the picked string to the
 * caller as an activity result. The intent's page_type chooses the field. Values 1 and 2 fill the
 * list from the profile gender list. Value 3 fills it from top-level region rows, 4 from the
 * states of the given country, and 5 from the cities of the given country and state. When a states
 * or cities query yields no cursor, a content observer waits for the provider to change and
 * retries, and onDestroy unregisters any observer still waiting.
 */
package com.bravario.android.activity;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.android.R;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.provider.SamContract.GeolocsColumns;
import com.bravario.android.data.provider.SelectionAdapter;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.CursorUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class CommonRecyclerActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	protected static final String			TAG				= "SAM" + CommonRecyclerActivity.class.getSimpleName();
	private LinearLayoutManager				layoutManager;
	private SelectionAdapter				adapter;
	/**
	 * Strings shown in the list; onItemClick indexes it by click position, and every loader
	 * appends here and then notifies the adapter.
	 */
	private ArrayList<String>				items			= new ArrayList<>();
	private TextView						titleView;
	private RecyclerView					recyclerView;
	/**
	 * Stays 0 unless the intent sets it; any value outside 1 to 5 leaves the list empty and the
	 * title as the layout has it.
	 */
	private int								pageType		= 0;
	private String							country			= "";
	private String							state			= "";
	String[]								states			= new String[0];
	String[]								cities			= new String[0];
	private String							value			= "";
	/**
	 * Non-null only while a cities query is waiting for provider data; onDestroy uses the null
	 * check to skip unregistering.
	 */
	private android.database.ContentObserver	cityObserver;
	private android.database.ContentObserver	stateObserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_recycler);
		value = this.getIntent().getStringExtra("VALUE");
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		assert getSupportActionBar() != null;
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		if (this.getIntent() != null) {
			Intent intent = this.getIntent();
			pageType = intent.getIntExtra("page_type", 0);
			country = intent.getStringExtra("country");
			state = intent.getStringExtra("state");
		}
		titleView = (TextView) toolbar.findViewById(R.id.sam_home_title);
		recyclerView = (RecyclerView) findViewById(R.id.sam_registration_common_recyclerview);
		layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new SelectionAdapter(this, items, value);
		recyclerView.setAdapter(adapter);
		adapter.onItemClickListener = this;
		switch (pageType) {
		case 1: // gender
			titleView.setText(getResources().getString(R.string.sam_registration_gender));
			items.addAll(Arrays.asList(Profile.getGenderList(this)));
			adapter.notifyDataSetChanged();
			break;
		case 2: // looking for
			titleView.setText(getResources().getString(R.string.sam_registration_looking_for));
			// Same source list as the gender page; only the title and the result key in
			// onItemClick differ.
			items.addAll(Arrays.asList(Profile.getGenderList(this)));
			adapter.notifyDataSetChanged();
			break;
		case 3: // country
			try {
				titleView.setText(getResources().getString(R.string.sam_registration_country));
				// Null country and region select top-level rows: the filter becomes parent_country
				// IS NULL AND parent_region IS NULL with no arguments.
				Cursor geolocs = queryRegions(GeolocsColumns.geolocUri, null, null);
				items.addAll(Arrays.asList(CursorUtil.readColumnStrings(geolocs,
				geolocs.getColumnIndex("name"))));
				geolocs.close();
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				Toast.makeText(this, R.string.sam_edit_profile_no_metadata, Toast.LENGTH_LONG).show();
				AppLog.logError(TAG, "ISE caught:", e);
				finish();
			}
			break;
		case 4: // state
			titleView.setText(getResources().getString(R.string.sam_registration_state));
			loadStates();
			break;
		case 5: // city
			titleView.setText(getResources().getString(R.string.sam_registration_city));
			loadCities();
			break;
		}
	}

	public void finishCurrentActivity(View view) {
		finish();
	}

	@Override
	public void onDestroy() {
		if (stateObserver != null) {
			getContentResolver().unregisterContentObserver(stateObserver);
			stateObserver = null;
		}
		if (cityObserver != null) {
			getContentResolver().unregisterContentObserver(cityObserver);
			cityObserver = null;
		}
		super.onDestroy();
	}

	// A null parent is matched with IS NULL, a given one is bound as a selection argument.
	private Cursor queryRegions(Uri baseUri, String country, String region) {
		String where = "";
		// args starts at 1 for the region slot, gains one for a given country and loses one for a
		// null region. For example, country "X" with region null gives 1 and arguments {country},
		// both given gives 2 and {country, region}, and both null gives 0 and no argument array.
		int args = 1;

		if (country == null) {
			where += "parent_country" + " IS NULL AND ";
		} else {
			where += "parent_country" + " = ? AND ";
			++args;
		}

		where += "parent_region";
		if (region == null) {
			where += " IS NULL";
			--args;
		} else {
			where += " = ?";
		}

		String[] argArray = null;
		if (args == 1) {
			argArray = new String[] { country };
		} else if (args == 2) {
			argArray = new String[] { country, region };
		}

		return getContentResolver().query(baseUri, GeolocsColumns.projection, where, argArray, null);
	}

	protected final String[] loadStates() {
		// A null cursor is handled as data not yet available, not as an error.
		final Cursor suggestions = queryRegions(GeolocsColumns.suggestedUri, country, null);
		if (suggestions == null) {
			// new Handler() binds to the looper of the calling thread, so onChange runs on the
			// thread that started loading, here the one running onCreate.
			stateObserver = new android.database.ContentObserver(new Handler()) {
				@Override
				public final void onChange(boolean selfChange) {
					// Unregisters itself before retrying, so a retry that again finds no data
					// registers a fresh observer instead of firing this one again.
					getContentResolver().unregisterContentObserver(this);
					loadStates();
				}
			};
			// Passing true makes changes to any URI below suggestedUri trigger the retry as well.
			getContentResolver().registerContentObserver(GeolocsColumns.suggestedUri, true, stateObserver);
		} else {
			stateObserver = null;
			states = CursorUtil.readColumnStrings(suggestions, suggestions.getColumnIndex("name"));
			suggestions.close();
			// A null or empty result leaves the list untouched.
			if (states != null && states.length > 0) {
				items.addAll(Arrays.asList(states));
				adapter.notifyDataSetChanged();
			}
		}
		// Returns the loaded array, or the initial empty array while still waiting.
		return states;
	}

	protected final String[] loadCities() {
		// With both country and state given, the query matches rows whose parent_country and
		// parent_region equal them.
		final Cursor names = queryRegions(GeolocsColumns.nameUri, country, state);
		if (names == null) {
			cityObserver = new android.database.ContentObserver(new Handler()) {
				@Override
				public final void onChange(boolean selfChange) {
					getContentResolver().unregisterContentObserver(this);
					loadCities();
				}
			};
			getContentResolver().registerContentObserver(GeolocsColumns.nameUri, true, cityObserver);
		} else {
			cityObserver = null;
			cities = CursorUtil.readColumnStrings(names, names.getColumnIndex("name"));
			names.close();
			if (cities != null && cities.length > 0) {
				items.addAll(Arrays.asList(cities));
				adapter.notifyDataSetChanged();
			}
		}
		return cities;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent returnIntent = new Intent();
		switch (pageType) {
		case 1: // gender
			returnIntent.putExtra("gender", items.get(position));
			setResult(RESULT_OK, returnIntent);
			finish();
			break;
		case 2: // looking for
			returnIntent.putExtra("looking_for", items.get(position));
			setResult(RESULT_OK, returnIntent);
			finish();
			break;
		case 3: // country
			returnIntent.putExtra("country", items.get(position));
			setResult(RESULT_OK, returnIntent);
			finish();
			break;
		case 4: // state
			returnIntent.putExtra("state", items.get(position));
			setResult(RESULT_OK, returnIntent);
			finish();
			break;
		case 5: // city
			returnIntent.putExtra("city", items.get(position));
			setResult(RESULT_OK, returnIntent);
			finish();
			break;
		}
	}
}
