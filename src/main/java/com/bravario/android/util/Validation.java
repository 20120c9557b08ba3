package com.bravario.android.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.bravario.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for handling the general validation of EditText views.
 */
public class Validation {

	/**
	 * These limits are public and mutable, so changing them changes both the checks and the
	 * numbers shown in error messages.
	 */
	public static int usernameMinLength = 3;
	public static int usernameMaxLength = 20;
	public static int passwordMinLength = 3;
	public static int passwordMaxLength = 26;

	/**
	 * Check to see if an EditText control has a valid value and return
	 * a boolean value to determine if the check passed or failed.
	 *
	 * @param ctx The application context
	 * @param editText The EditText control
	 * @param errorMessage The error message
	 * @return boolean True if validation passed, False if failed
	 */
	public static boolean editTextHasValue(Context ctx, EditText editText, int errorMessage) {

		boolean result = true;

		if (TextUtils.isEmpty(editText.getText())) {
			result = false;

			// An errorMessage of zero or less returns false silently, with no error shown and no
			// focus change.
			if (errorMessage > 0) {
				editText.setError(ctx.getString(errorMessage));
				editText.requestFocus();
			}
		}

		return result;
	}


    /**
     * Check to see if an spinner has a valid value
     *
     * @param ctx The application context
     * @param spinner The spinner
     * @param errorMessage The error message
     * @return boolean True if validation passed, False if failed
     */
    public static boolean spinnerHasValue(Context ctx, Spinner spinner, int errorMessage) {

        boolean result = true;

        // The selected item must be a String or this cast throws; no selection counts as empty.
        if (TextUtils.isEmpty((String)spinner.getSelectedItem())) {
            result = false;

            if (errorMessage > 0) {
                // Spinners get a Toast instead of setError, and the message id is passed directly
                // rather than resolved first.
                Toast.makeText(ctx , errorMessage, Toast.LENGTH_LONG).show();
                spinner.requestFocus();
            }
        }

        return result;
    }



    /**
     * Check to see if an EditText have a valid email
     *
     * @param ctx The application context
     * @param editText The edittext
     * @param errorMessage The error message
     * @return boolean True if validation passed, False if failed
     */
    public static boolean editTextHasEmail(Context ctx, EditText editText, int errorMessage) {

        boolean result = true;

        String email = editText.getText().toString();

        // The empty check runs first, so an empty field fails here without reaching the pattern.
        if (TextUtils.isEmpty(email) || !isEmail(email)) {
            result = false;

            if (errorMessage > 0) {
                editText.setError(ctx.getString(errorMessage));
                editText.requestFocus();
            }
        }

        return result;
    }


	/**
	 * Compare two EditTexts to verify that they have the
	 * same values. Used for password confirmation.
	 *
	 * @param ctx The application context
	 * @param editTextOne The first EditText
	 * @param editTextTwo The second EditText
	 * @param errorMessage The error message
	 * @return boolean True if validation passed, False if failed
	 */
	public static boolean editTextMatchesOther(Context ctx, EditText editTextOne, EditText editTextTwo, int errorMessage) {

		boolean result = true;
		String editTextOneVal = editTextOne.getText().toString();
		String editTextTwoVal = editTextTwo.getText().toString();

		// The comparison is exact and case-sensitive, and two empty fields count as a match. Only
		// the second field gets the error.
		if (!editTextOneVal.equals(editTextTwoVal)) {
			result = false;

			if (errorMessage > 0) {
				editTextTwo.setError(ctx.getString(errorMessage));
				editTextTwo.requestFocus();
			}
		}

		return result;
	}




	/**
	 * Checks to ensure that there are no special characters
	 * in the string.
	 *
	 * @param ctx The application context
	 * @param editText The EditText control
	 * @param errorMessage The error message
	 */
	public static boolean hasNoSpecialCharacters(Context ctx, EditText editText, int errorMessage) {

		boolean result = false;

		// \w allows only letters, digits and underscore. With the * quantifier, empty text passes.
		Pattern pattern = Pattern.compile("[\\w]*",Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(editText.getText());

		if (!matcher.matches()) {
			if (errorMessage > 0) {
				// The message is formatted with the username limits, so this string resource must
				// accept two integer arguments.
				editText.setError(ctx.getString(errorMessage, usernameMinLength, usernameMaxLength));
				editText.requestFocus();
			}
		}
		else {
			// Does not contain any special characters
			result = true;
		}

		return result;
	}





	/**
	 * Ensure that the username and password fall between the minimum and
	 * maximum lengths allowed.
	 *
	 * @param ctx The application context
	 * @param editText The EditText control
	 * @param errorMessage the error message
	 */
	public static boolean hasProperLength(Context ctx, EditText editText, int errorMessage) {

		boolean result = true;

		// Ensure that the length of all username and passwords are
		// within the correct range.
		int minChars = 0;
		int maxChars = 0;
		int txtLength = editText.getText().length();

		// Only the password field uses the password limits; every other field uses the username
		// limits. For example, a 27-character password fails (max 26), and a 21-character username
		// fails (max 20).
		minChars = (editText.getId() == R.id.sam_edit_profile_text_password) ? passwordMinLength : usernameMinLength;
		maxChars = (editText.getId() == R.id.sam_edit_profile_text_password) ? passwordMaxLength : usernameMaxLength;

		if (txtLength < minChars || txtLength > maxChars) {
			if (errorMessage > 0) {
				editText.setError(ctx.getString(errorMessage, minChars, maxChars));
				editText.requestFocus();
			}

			result = false;
		}

		return result;
	}



	/**
	 * Returns true if a value is a valid email or false if it isn't.
	 *
	 * @param value The value to test
	 * @return boolean True if a valid email, false otherwise
	 */
	public static boolean isEmail(String value) {

		Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		Matcher matcher = pattern.matcher(value);

		return matcher.matches();
	}




	/**
	 * Clears the text box error as soon as the text changes, so that
	 * the error goes away once the user responds.
	 *
	 * @param txtBox The text box to listen to for changes
	 */
	public static void clearErrorOnChange(final EditText txtBox) {

		// Each call adds another listener, so repeated calls on one field stack watchers.
		txtBox.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void afterTextChanged(Editable s) {
				// This fires on every change, including programmatic setText, so any error set
				// earlier is cleared.
				txtBox.setError(null);
			}
		});
	}
}
