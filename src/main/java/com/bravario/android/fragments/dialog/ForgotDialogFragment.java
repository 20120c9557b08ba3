package com.bravario.android.fragments.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.bravario.android.R;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.FormValidator;

/**
 * The forgot password dialog.
 *
 */
public class ForgotDialogFragment extends DialogFragment {
	/**
	 * The string tag used to identify this class in LogCat.
	 */
	private static final String logTag = "SAM" + ForgotDialogFragment.class.getSimpleName();
	/**
	 * Bundle parameter key; optional.
	 *
	 * The message to display.
	 */
	protected static final String PARAM_MSG = "msg";
	/**
	 * Bundle parameter key; required.
	 *
	 * The title message to display.
	 */
	protected static final String PARAM_TITLE = "title";
	/**
	 * Bundle parameter key.
	 *
	 * The label for the positive button.
	 */
	protected static final String PARAM_POSITIVE_TEXT = "positiveText";
	/**
	 * Bundle parameter key.
	 *
	 * The label for the negative button.
	 */
	protected static final String PARAM_NEGATIVE_TEXT = "negativeText";
	/**
	 * Bundle parameter key; optional.  Default is 'true'.
	 *
	 * Indicates if the dialog may be cancelled.
	 */
	protected static final String PARAM_CANCELLABLE = "cancellable";
	/**
	 * Required to show this Dialog, because it initializes a custom view.
	 */
	protected Context context;

	/**
	 * Creates a new Dialog instance using the specified parameters.  If the Dialog is
	 * cancellable and the parent Activity does not implement the
	 * {@link com.bravario.android.fragments.dialog.ForgotDialogFragment.ForgotDialogListener}
	 * interface a warning will be logged when the Dialog is attached.
	 *
	 * @param context the context to use
	 *
	 * @return a new ForgotDialogFragment instance with the specified parameters
	 */
	public static ForgotDialogFragment newInstance(final Context context) {
		// Only strings and a flag go into the arguments. The context is kept in a field by the
		// private constructor instead.
		Bundle params = new Bundle();

		if (!TextUtils.isEmpty(null)) {
			params.putString(PARAM_MSG, ((CharSequence) null).toString());
		}

		// Title and button labels are resolved from resources here, so onCreateDialog reads plain
		// strings.
		params.putString(PARAM_TITLE, context.getString(R.string.sam_forgot_prompt_title));
		params.putString(PARAM_POSITIVE_TEXT, context.getString(R.string.sam_forgot_prompt_positive));
		params.putString(PARAM_NEGATIVE_TEXT, context.getString(R.string.sam_forgot_prompt_negative));
		// Always cancellable. onCreateDialog also falls back to true if this key is missing.
		params.putBoolean(PARAM_CANCELLABLE, true);

		// onCreateDialog and onStart both use the stored context, so instances meant to be shown
		// must come from newInstance.
		ForgotDialogFragment f = new ForgotDialogFragment(context);
		f.setArguments(params);
		return f;
	}

	/**
	 * To simplify the creation of this dialog, the Constructor is made private and it takes one
	 * additional parameter (a Context).  This is necessary because the
	 * {@link ForgotDialogFragment#onCreateDialog(
	 * Bundle)} method uses a custom layout.
	 *
	 * @param context the context to use for the Dialog
	 */
	@SuppressLint("all")
	private ForgotDialogFragment(final Context context) {

		// This constructor sets context; with the public no-argument constructor, onAttach sets it.
		this.context = context;

	}

	/**
	 * Constructor needed to overcome constraints of the Fragment architecture.
	 */
	public ForgotDialogFragment() {
	}

	/** {@inheritDoc} */
	@Override
	public Dialog onCreateDialog(final Bundle savedState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final ForgotDialogFragment fragment = this;
		final Bundle args = getArguments();

		// Arguments are written only by newInstance, so a missing Bundle means the fragment was
		// built some other way.
		if (args == null) {
			throw new IllegalStateException("No arguments!");
		} else {
			if (!TextUtils.isEmpty(PARAM_MSG)) {
				builder.setMessage(args.getString(PARAM_MSG));
			}

			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent because the AlertDialog hosts the view through setView.
			final View view = inflater.inflate(R.layout.sam_forgot, null);

			// Cancelling by back or outside touch and pressing the negative button both report
			// onCancelled with this fragment's tag.
			builder.setView(view)
					.setTitle(args.getString(PARAM_TITLE))
					.setCancelable(args.getBoolean(PARAM_CANCELLABLE, true))
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (listener != null) {
								listener.onCancelled(fragment.getTag());
							}
						}
					})
					.setPositiveButton(args.getString(PARAM_POSITIVE_TEXT),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									//handled in onStart() override; this is just to show the button
									//but we need more control over closing the dialog
								}
							}
					).setNegativeButton(args.getString(PARAM_NEGATIVE_TEXT),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									if (listener != null) {
										listener.onCancelled(fragment.getTag());
									}
								}
							}
					);
		}

		Dialog d = builder.create();
		return d;
	}

	/** {@inheritDoc} */
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		if (context == null) {
			context = activity;
		}

		try {
			// The cast is retried on every attach, so the listener follows the current host
			// Activity. If the cast fails, the previous value stays in place.
			listener = (ForgotDialogListener) activity;
		} catch (ClassCastException e) {
			AppLog.logWarning(logTag, "Activity does not implement "
					+ ForgotDialogListener.class.getSimpleName()
					+ "; you will not receive events.", null);
		}
	}

	/**
	 * To prevent closing the Dialog when the positive button is pressed, this override is
	 * necessary to modify the behavior and take over the buttons for our own catches.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// This must come after super.onStart(), which shows the dialog. AlertDialog creates its
		// buttons only when shown, so getButton would have nothing to return earlier.
		AlertDialog alertDialog = (AlertDialog) getDialog();
		final EditText usernameView = (EditText) alertDialog.findViewById(R.id.sam_forgot_username);
		final EditText emailView = (EditText) alertDialog.findViewById(R.id.sam_forgot_email);

		//clear validation errors when the text changes
		FormValidator.addClearErrorOnChange(usernameView);
		FormValidator.addClearErrorOnChange(emailView);

		((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Because of the short-circuit, the email is validated only after the
						// username passes.
						if (!FormValidator.validateNotEmpty(context, usernameView,
								R.string.sam_login_username_required)
								|| !FormValidator.validateEmail(context, emailView)) {
							return;
						}

						if (listener != null) {
							listener.onForgotSubmitted(usernameView.getText().toString(), emailView.getText().toString());
						}

						// An explicit dismiss is needed because the automatic one was bypassed. It
						// runs after the listener has been notified.
						ForgotDialogFragment.this.dismiss();
					}
				});
	}

	/**
	 * Defines an interface that can be implemented by a parent Activity or Fragment to be notified
	 * when the input is submitted or the Dialog is cancelled.  Instances of this class must
	 * implement this interface in order to receive event calls.
	 */
	public static interface ForgotDialogListener {
		/**
		 * Called by ForgotDialogFragment when the Input is submitted.
		 *
		 * @param username the username for the user to retrieve the forgot information
		 * @param email the associated email for the user
		 */
		public void onForgotSubmitted(final String username, final String email);

		/**
		 * Called by ForgotDialogFragment when the Dialog is cancelled.
		 *
		 * @param tag the tag of the Dialog that was cancelled.
		 */
		public void onCancelled(final String tag);
	}

	/**
	 * Cached instance of the ForgotDialogListener.  Note that we do NOT declare this static
	 * the value needs to be reset on the Fragment lifecycle.
	 */
	protected ForgotDialogFragment.ForgotDialogListener listener;}
