/*
 * Lets the signed-in user write a report about another user, optionally tied to one photo, and
 * submits it through the content provider. onCreate needs a "reportUser" extra, picks up the
 * report type and optional image, and hides the recipient and type fields. The send action checks
 * the body and the network, then inserts a JSON payload on the report command URI. It also shows a
 * progress dialog and registers a ReportSendObserver, which hides the dialog and reports the
 * outcome.
 */
package com.bravario.android.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.android.R;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.provider.QueryService;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.fragments.dialog.ProgressDialogFragment;
import com.bravario.android.util.ImageHelper;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ReportComposeActivity extends BaseActivity {

	private static final String logTag = "SAM" + ReportComposeActivity.class.getSimpleName();
	
	protected TextView recipientLabel;
	protected EditText recipientView;

	protected TextView typeLabel;
	protected Spinner typeSpinner;

	/**
	 * Message body
	 */
	protected EditText messageBody;

	/**
	 * An optional image that can be sent along
	 */
	protected ImageView photoView;
	
	protected ImageLoader imageLoader;
	protected Point screenSize;
	protected URL imageUrl;
	/**
	 * -1 means no photo, and in that case the payload leaves the photoid key out.
	 */
	protected int photoId = -1;
	
	/**
	 * Observes the result of sending the report
	 */
	protected ContentObserver sendObserver;

	/**
	 * The transitory type of the report
	 */
	protected String reportType;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishIfNotLoggedIn = true;
		setContentView(R.layout.sam_messages_compose_view);

		recipientLabel = (TextView)findViewById(R.id.sam_compose_recipient_label);
		recipientView = (EditText)findViewById(R.id.sam_compose_recipient);
		typeLabel = (TextView)findViewById(R.id.sam_compose_type_label);
		typeSpinner = (Spinner)findViewById(R.id.sam_compose_type);
		messageBody = (EditText)findViewById(R.id.sam_compose_body);
		photoView = (ImageView) findViewById(R.id.sam_compose_photo);
		imageLoader = ImageLoader.getInstance();
		screenSize = ImageHelper.getScreenSize(this);

		Intent queryIntent = getIntent();
		// Default type when the caller passes none; a "reportType" extra replaces it exactly as
		// given.
		reportType = "pr";
		if (queryIntent.hasExtra("reportType")) {
			reportType = queryIntent.getStringExtra("reportType");
		}

		if (queryIntent.hasExtra("reportUser")) {
			getSupportActionBar().setTitle(
					String.format(getString(R.string.sam_report_title), queryIntent.getStringExtra("reportUser")));
		} else {
			// report user not set, exit
			finish();
			return;
		}
		
		// Both extras must be present, otherwise the photo stays hidden and photoId stays -1. The
		// URL arrives as a serialized java.net.URL.
		if (queryIntent.hasExtra("reportThisImage") && queryIntent.hasExtra("reportThisImageId")) {
			photoView.setVisibility(View.VISIBLE);
			imageUrl = (URL) queryIntent.getSerializableExtra("reportThisImage");
			photoId = queryIntent.getIntExtra("reportThisImageId", -1);
			imageLoader.displayImage(imageUrl.toString(), photoView);
		}
		
		recipientView.setVisibility(View.GONE);
		recipientLabel.setText(recipientLabel.getText().toString()
				+ " " + getString(R.string.sam_report_target));
		// Hide the whole report type block
		typeSpinner.setVisibility(View.GONE);
		typeLabel.setVisibility(View.GONE);
	}
	
	@Override
	public void onDestroy() {
		// The observer only exists after a send; unregistering here keeps a late change from
		// reaching a destroyed activity.
		if(sendObserver != null) {
			getContentResolver().unregisterContentObserver(sendObserver);
		}
		super.onDestroy();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sam_report_compose_action_bar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case R.id.sam_report_compose_action_send: {
			boolean allOkay = true;
			String bodyContent = messageBody.getText().toString().trim();
			// The body is trimmed first, so text made only of whitespace counts as empty and is
			// refused.
			if (TextUtils.isEmpty(bodyContent)) {
				allOkay = false;
				Toast.makeText(this, R.string.sam_report_no_body_message, Toast.LENGTH_LONG).show();
			}
			
			boolean networkAvailable = QueryService.isOnline(this);
			// Being offline blocks the send even with a valid body, and with an empty body both
			// toasts appear. The item is still consumed (returns true) whether or not anything was
			// sent.
			if (!networkAvailable) {
				Toast.makeText(this, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
			} else if (allOkay) {
					// We are now sending it!
					showSendingProgress(true);

					ContentResolver resolver = getContentResolver();
				
					Gson gson = new Gson();
					
					// For example, body "spam" with type "pr" and photo 42 serializes to an object
					// with type "pr", photoid 42 and report "spam"; key order follows HashMap
					// iteration.
					Map<String, Object> payloadMap = new HashMap<String, Object>();
					payloadMap.put("type", reportType);
					if (photoId!=-1) {
						payloadMap.put("photoid", photoId);
					}
					payloadMap.put("report", bodyContent);
					
					
					
					ContentValues cv = new ContentValues();
					cv.put("json", gson.toJson(payloadMap));
					// The target is read again from the intent; onCreate has already finished the
					// activity if this extra was missing.
					cv.put("target", this.getIntent().getStringExtra("reportUser"));

					resolver.insert(SamContract.CommandUris.reportUserUri, cv);
					// The observer watches the same URI as the insert, descendants included, and
					// is registered only after the insert call returns.
					sendObserver = new ReportSendObserver(this, new Handler());
					getContentResolver().registerContentObserver(SamContract.CommandUris.reportUserUri, true, sendObserver);
				}
			return true;
		}
		default:
			return false;
		}
	}
	
	/**
	 * Shows or removes the dialog fragment tagged "progress". Removal uses commitAllowingStateLoss
	 * so it still runs when the observer fires after the activity's state was saved. A missing
	 * fragment is simply ignored.
	 */
	final void showSendingProgress(boolean show) {
		FragmentManager fm = getSupportFragmentManager();
		String target = getString(R.string.sam_report_target);
		if (show) {
			String message = String.format(getString(R.string.sam_report_sending_message), target);
			ProgressDialogFragment instance = ProgressDialogFragment.newInstance(
					getString(R.string.sam_report_sending_title), message, false);
			instance.show(fm, "progress");
		} else {
			ProgressDialogFragment frag = (ProgressDialogFragment) fm.findFragmentByTag("progress");
			if (frag != null) {
				fm.beginTransaction().remove(frag).commitAllowingStateLoss();
			}
		}
	}
	
}
