/*
 * Waits for the report command URI to change after a send, then hides the sending dialog. It reads
 * the command's fetch state to tell the user whether the report went through. Success closes the
 * compose screen, while failure leaves it open so the user can send again. Either way it
 * unregisters itself, so it handles a single change.
 */
package com.bravario.android.activity;

import android.database.ContentObserver;
import android.os.Handler;
import android.widget.Toast;

import com.bravario.android.R;
import com.bravario.android.data.provider.FetchState;
import com.bravario.android.data.provider.SamContract;

final class ReportSendObserver extends ContentObserver {
	final ReportComposeActivity reportActivity;
	
	ReportSendObserver(ReportComposeActivity activity, Handler handler) {
		super(handler);
		reportActivity = activity;
	}

	@Override
	public final void onChange(boolean selfChange) {
		ReportComposeActivity activity = reportActivity;
		activity.showSendingProgress(false);
		// Only state 2 counts as success; every other state shows the error toast.
		boolean ok = FetchState.queryFromResolver(activity.getContentResolver(), SamContract.CommandUris.reportUserUri).state == 2;
		if (ok) {
			Toast.makeText(activity, activity.getString(R.string.sam_report_sending_success), Toast.LENGTH_LONG).show();
			activity.finish();
		} else {
			Toast.makeText(activity, activity.getString(R.string.sam_report_sending_error), Toast.LENGTH_LONG).show();
		}
		
		reportActivity.getContentResolver().unregisterContentObserver(this);
	}
}
