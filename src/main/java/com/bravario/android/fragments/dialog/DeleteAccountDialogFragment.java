/*
 * Confirms account deletion and runs it through a content provider command: the positive button
 * issues a delete on the bye-bye command URI, with the typed password as a query parameter unless
 * the account is a Facebook one, and a ContentObserver on that URI waits for the outcome. When the
 * provider signals a change, handleDeleteResult reads the FetchState for the URI, hides progress
 * and reports success or failure with toasts and through DeleteAccountListener. The paused and
 * dismissPending flags put off dismissal until the fragment resumes. An attaching activity must
 * implement DeleteAccountListener or onAttach throws.
 */
package com.bravario.android.fragments.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.android.R;
import com.bravario.android.data.provider.FetchState;
import com.bravario.android.data.provider.SamContract;

/**
 * Handles the nuclear option, account deletion.
 */
public class DeleteAccountDialogFragment 
extends DialogFragment
implements View.OnClickListener {

	/*
	 * Internal types
	 */
	
	public interface DeleteAccountListener {
		/**
		 * Called on success, after the dialog is dismissed or marked for dismissal.
		 */
		void onAccountDeleted();
		/**
		 * Called when the user taps the linked word in the message.
		 */
		void onLinkClicked();

		/**
		 * Called with indeterminate true when the request starts, and with 0, 0, false once a
		 * result has been read.
		 */
		void showProgress(int progressTitleId, int progressMessageId, boolean indeterminate);
	}
	
	/*
	 * Private data
	 */
	
	protected TextView messageView;
	protected Button positiveButton;
	protected Button negativeButton;
	protected EditText passwordField;
	protected Context context;
	protected DeleteAccountListener listener;
	/**
	 * Created on each positive click; unregistered on its first change or in onDestroy.
	 */
	protected ContentObserver observer;
	/**
	 * Set between onPause and onResume so handleDeleteResult can defer dismiss() instead of
	 * calling it while paused.
	 */
	protected boolean paused = false;
	protected boolean dismissPending = false;
	protected boolean reserved = false;
	
	/**
	 * @param context Context used to load the dialog's strings
	 * @param isFacebook boolean if we logged in through facebook, the user is already
	 * verified so no need to ask for password
	 * @return DeleteAccountDialogFragment
	 */
	public static DeleteAccountDialogFragment newInstance(Context context, boolean isFacebook) {
		Bundle args = new Bundle();
		// A Facebook login gets the message without a password prompt; the same flag hides the
		// field and skips the empty-password check.
		if (isFacebook) {
			args.putString("msg", context.getString(R.string.sam_delete_account_prompt_message_no_password));
		} else {
			args.putString("msg", context.getString(R.string.sam_delete_account_prompt_message));
		}
		args.putBoolean("isfacebook", isFacebook);
		args.putString("title", context.getString(R.string.sam_delete_account_prompt_title));
		args.putString("positiveText", context.getString(R.string.sam_delete_account_prompt_positive));
		args.putString("negativeText", context.getString(R.string.sam_cancel));

		DeleteAccountDialogFragment ret = new DeleteAccountDialogFragment();
		ret.setArguments(args);
		return ret;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog ret = super.onCreateDialog(savedInstanceState);
		String title = getArguments().getString("title");
		ret.setTitle(title);
		return ret;
	}

	/* Dialog -----------------------------------------------------------------*/
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across activity recreation so the pending observer and flags survive; onAttach
		// rebinds context and listener to the new activity.
		setRetainInstance(true);
	}

	/**
	 * Builds the dialog's view: message, optional password field and buttons.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.sam_delete_account, container, false);
		
		messageView = (TextView) view.findViewById(R.id.sam_delete_account_message);
		positiveButton = (Button) view.findViewById(R.id.sam_delete_account_positive);
		negativeButton = (Button) view.findViewById(R.id.sam_delete_account_negative);
		passwordField = (EditText) view.findViewById(R.id.sam_delete_account_password);
		
		positiveButton.setText(getArguments().getString("positiveText"));
		negativeButton.setText(getArguments().getString("negativeText"));

		// Enable or disable the password field if using Facebook or not
		if (getArguments().getBoolean("isfacebook")) {
			// GONE also removes the field's space from the layout.
			passwordField.setVisibility(View.GONE);
		} else {
			passwordField.setVisibility(View.VISIBLE);
		}
		
		// Some strings have a {word} which is to be a link
		String msg = getArguments().getString("msg");
		// Only the first {…} pair becomes a link, and a '}' must follow that '{'. The braces are
		// dropped, so the word shifts one place left: for "Read {terms} first", start is 5 and end
		// is 11, the text becomes "Read terms first", and the span 5 to 10 covers "terms".
		if (msg.contains("{") && msg.contains("}")) {
			int start = msg.indexOf("{");
			int end = msg.indexOf("}", start);
			SpannableStringBuilder str = new SpannableStringBuilder();
			str.append(msg.subSequence(0, start));
			str.append(msg.subSequence(start + 1, end));
			str.append(msg.substring(end + 1));

			final DeleteAccountDialogFragment self = this;
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View v) {
					self.getTag();
					listener.onLinkClicked();
				};
			};
			str.setSpan(clickableSpan, start, end - 1, Spanned.SPAN_COMPOSING);
			messageView.setText(str);
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
			// context was set in onAttach, which runs before onCreateView.
			messageView.setTextColor(ContextCompat.getColorStateList(context, android.R.color.secondary_text_dark_nodisable));
		}
		else {
			messageView.setText(msg);
		}
		
		// The fragment's own onClick handles the positive button.
		positiveButton.setOnClickListener(this);

		final DeleteAccountDialogFragment self = this;
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.dismiss();
			}
		});

		return view;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onAttach(android.content.Context)
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
        	if (context instanceof Activity) {
	        	// An Activity lacking the interface fails the listener cast, and that is rethrown
	        	// as IllegalStateException.
	        	this.context = (Activity) context;
	        	this.listener = (DeleteAccountListener) this.context;
        	}
        }
        catch (ClassCastException e) {
        	throw new IllegalStateException("Activity must implement " + DeleteAccountListener.class + "!");
        }
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// Close ourselves if we tried to close earlier while paused
		if (dismissPending) {
			dismiss();
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if (observer != null) {
			// Covers teardown before the provider signalled; otherwise the observer would stay
			// registered with the resolver.
			context.getContentResolver().unregisterContentObserver(observer);
			observer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Clicks before attach or before the view exists do nothing.
		if (context != null && passwordField != null) {
			// An empty password stops the request only for accounts that did not log in through
			// Facebook.
			if (passwordField.getText().length() == 0 && ! getArguments().getBoolean("isfacebook")) {
				Toast.makeText(context, R.string.sam_delete_account_password_required, Toast.LENGTH_SHORT).show();
				return;
			}
			listener.showProgress(R.string.sam_delete_account_progress_title, R.string.sam_delete_account_progress_message, true);
			// Look at a content change from the ORM
			final ContentResolver resolver = context.getContentResolver();
			// The Handler binds to the thread creating it, here the click's UI thread, so onChange
			// runs where toasts and dismiss() may be called.
			observer = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					// Unregistering first means only the first change notification is handled.
					resolver.unregisterContentObserver(this);
					handleDeleteResult();
				}
			};
			// Registered before the delete is sent so a change signalled during the delete is not
			// missed; true also counts changes on URIs below byeByeUri.
			resolver.registerContentObserver(SamContract.CommandUris.byeByeUri, true, observer);
			// Send the password to the ORM
			if (getArguments().getBoolean("isfacebook")) {
				// buildUpon().build() gives the same URI with no password parameter.
				Uri commandUri = SamContract.CommandUris.byeByeUri
					.buildUpon().build();
				resolver.delete(commandUri, null, null);
			} else {
				Uri commandUri = SamContract.CommandUris.byeByeUri
					.buildUpon().appendQueryParameter("password", passwordField.getText().toString()).build();
				resolver.delete(commandUri, null, null);
			} 
		}
	}

	protected final void handleDeleteResult() {
		// Get ORM state
		FetchState state =
			FetchState
				.queryFromResolver(context.getContentResolver(), SamContract.CommandUris.byeByeUri);
		// Progress is hidden for every state, including ones the switch ignores.
		listener.showProgress(0, 0, false);
		// State 2 is handled as success and 3 as failure; any other value only hides progress and
		// leaves the dialog open.
		switch (state.state) {
			case 2:
				// deletion succeeded
				Toast.makeText(context, R.string.sam_delete_account_success, Toast.LENGTH_LONG).show();
				// Defers dismissal to onResume while the fragment is paused.
				if (paused) {
					dismissPending = true;
				}
				else {
					dismiss();
				}
				// The listener hears of success whether dismissal happened now or is pending.
				listener.onAccountDeleted();
				break;
			case 3:
				Toast.makeText(context, R.string.sam_delete_account_error, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
		}
	}

}
