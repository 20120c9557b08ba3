/*
 * Unit tests of FormValidator's checks on EditText fields, run with the plain Robolectric runner
 * and the application context, with no app host. Each check is judged by its boolean result and,
 * on failure, by the error text it sets on the field; the last test only checks that a card layout
 * inflates.
 */
package com.bravario.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.bravario.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormValidatorTest {

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * A fresh EditText holding the given text, with no id set.
   */
  private EditText field(String text) {
    EditText editText = new EditText(context);
    editText.setText(text);
    return editText;
  }

  @Test
  public void emailNeedsAWellFormedAddress() {
    EditText empty = field("");
    // An empty field fails and carries the invalid-email message as its error.
    assertFalse(FormValidator.validateEmail(context, empty));
    assertEquals(context.getString(R.string.sam_registration_email_invalid), empty.getError().toString());
    // A domain without a dot is rejected.
    assertFalse(FormValidator.validateEmail(context, field("someone@example")));
    EditText good = field("some.one@example.com");
    assertTrue(FormValidator.validateEmail(context, good));
    // A field that passes gets no error set.
    assertNull(good.getError());
  }

  @Test
  public void lengthBoundsAreInclusiveAndThePasswordFieldHasItsOwn() {
    int message = R.string.sam_registration_invalid_username;
    // "abc" (3) passes, "ab" (2) fails and the 21-letter text fails, so the default bounds are 3
    // to 20 inclusive; the error message is formatted with exactly those two numbers.
    assertTrue(FormValidator.validateLength(context, field("abc"), message));
    assertFalse(FormValidator.validateLength(context, field("ab"), message));
    EditText tooLong = field("abcdefghijklmnopqrstu");
    assertFalse(FormValidator.validateLength(context, tooLong, message));
    assertEquals(context.getString(message, 3, 20), tooLong.getError().toString());
    // 26 letters, beyond the default maximum of 20, pass once the field has the password id, so
    // the check picks its bounds by the field's id.
    EditText password = field("abcdefghijklmnopqrstuvwxyz");
    password.setId(R.id.sam_edit_profile_text_password);
    assertTrue(FormValidator.validateLength(context, password, message));
  }

  @Test
  public void passwordsMustMatchExactly() {
    EditText confirmation = field("Secret");
    // The comparison is case-sensitive, and the error is set on the confirmation field, the second
    // argument.
    assertFalse(FormValidator.validatePasswordsMatch(context, field("secret"), confirmation));
    assertEquals(context.getString(R.string.sam_registration_passwords_incorrect),
        confirmation.getError().toString());
    assertTrue(FormValidator.validatePasswordsMatch(context, field("secret"), field("secret")));
  }

  @Test
  public void cardLayoutInflatesFromTheCompiledResources() {
    // Inflated with a null parent; the check is only that the view with id container exists in it.
    View card = LayoutInflater.from(context).inflate(R.layout.sam_item_card, null);
    assertTrue(card.findViewById(R.id.container) != null);
  }
}
