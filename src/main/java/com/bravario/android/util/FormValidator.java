/*
 * Checks sign-up and profile form fields held in EditText and TextView widgets, with each static
 * check returning whether the input passes. When a text check fails it sets an error on the field
 * and moves focus there. The selection check shows a Toast instead. addClearErrorOnChange removes
 * a field's error as soon as its text changes. Length bounds come from the shared static fields,
 * so any caller that changes them alters every later check.
 */
package com.bravario.android.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FormValidator {

  /**
   * Bounds used by validateLength for ordinary fields and filled into the username message; they
   * are not final, so a change affects every later call.
   */
  public static int MIN_LENGTH = 3;
  public static int MAX_LENGTH = 20;
  /**
   * These replace the bounds above only for the field whose id is the profile password field.
   */
  public static int MIN_PASSWORD_LENGTH = 3;
  public static int MAX_PASSWORD_LENGTH = 26;

  /**
   * Add this to a text field to clear the error text on change.
   */
  public static void addClearErrorOnChange(final EditText editText) {
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // NO-OP
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // NO-OP
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Runs after every edit, so an error set by any check below disappears once the user
        // types.
        editText.setError(null);
      }
    });
  }

  public static boolean validatePasswordsMatch(Context context,
      EditText password, EditText validatePassword) {
    // Compares exact strings, so case and surrounding spaces count; the error goes on the second
    // field.
    if (!password.getText().toString().equals(validatePassword.getText().toString())) {
      validatePassword.setError(context.getString(R.string.sam_registration_passwords_incorrect));
      validatePassword.requestFocus();
      return false;
    }
    return true;
  }

  public static boolean validateEmail(Context context, EditText edittext) {
    String email = edittext.getText().toString();
    // Empty input fails at once, without running the pattern.
    boolean valid = !TextUtils.isEmpty(email);
    if (valid) {
      String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
      Matcher emailMatcher = Pattern.compile(emailPattern).matcher(email);
      valid = emailMatcher.matches();
    }
    if (!valid) {
      edittext.setError(context.getString(R.string.sam_registration_email_invalid));
      edittext.requestFocus();
    }
    return valid;
  }

  public static boolean validateNotEmpty(Context context, EditText edittext, int message) {
    Editable text = edittext.getText();
    boolean valid = !TextUtils.isEmpty(text);
    if (!valid) {
      // A message id of zero or less still returns false but leaves the field without an error or
      // focus change.
      if (message > 0) {
        edittext.setError(context.getString(message));
        edittext.requestFocus();
      }
    }
    return valid;
  }

  public static boolean validateUsername(Context context, EditText edittext) {
    boolean valid;
    // Passes only when every character is a letter, digit or underscore; it tests characters, not
    // length.
    Pattern pattern = Pattern.compile("[\\w]*", Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(edittext.getText());
    valid = matcher.matches();
    if (!valid) {
      edittext.setError(
          context.getString(R.string.sam_registration_invalid_username, MIN_LENGTH, MAX_LENGTH));
      edittext.requestFocus();
    }
    return valid;
  }

  public static boolean validateLength(Context context, EditText edittext, int errorMessage) {
    int minLen = MIN_LENGTH;
    int maxLen = MAX_LENGTH;
    int length = edittext.getText().length();
    // Only the field with this id gets the password bounds; with the defaults a 21-character
    // password passes (3..26) while a 21-character other field fails (3..20).
    if (edittext.getId() == R.id.sam_edit_profile_text_password) {
      minLen = MIN_PASSWORD_LENGTH;
      maxLen = MAX_PASSWORD_LENGTH;
    }
    boolean valid = length >= minLen && length <= maxLen;
    if (!valid) {
      if (errorMessage > 0) {
        // The message resource receives the chosen min and max as format arguments.
        edittext.setError(context.getString(errorMessage, minLen, maxLen));
        edittext.requestFocus();
      }
    }
    return valid;
  }

  public static void requireNonNull(String name, Object object) {
    if (object == null) {
      throw new IllegalArgumentException(name + " must not be null!");
    }
  }

  public static boolean validateSpinnerSelected(Context context,
      TextView textView, int errorMessage) {
    String text = textView.getText().toString();
    // Displayed text equal, ignoring case, to any of the five prompt strings means no real choice
    // was made; each match shows the Toast when the id is positive and returns false.
    if (text
        .equalsIgnoreCase(context.getResources().getString(R.string.sam_registration_select_gender))) {
      if (errorMessage > 0) {
        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
      }
      return false;
    }
    if (text.equalsIgnoreCase(
        context.getResources().getString(R.string.sam_registration_select_looking_for))) {
      if (errorMessage > 0) {
        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
      }
      return false;
    }
    if (text.equalsIgnoreCase(context.getResources().getString(R.string.sam_registration_select_country))) {
      if (errorMessage > 0) {
        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
      }
      return false;
    }
    if (text.equalsIgnoreCase(context.getResources().getString(R.string.sam_registration_select_state))) {
      if (errorMessage > 0) {
        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
      }
      return false;
    }
    if (text.equalsIgnoreCase(context.getResources().getString(R.string.sam_registration_select_city))) {
      if (errorMessage > 0) {
        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
      }
      return false;
    }
    return true;
  }
}
