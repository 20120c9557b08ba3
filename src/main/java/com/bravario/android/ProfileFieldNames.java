/*
 * Holds a fixed, ordered list of profile field keys in lowercase with underscores, grouped by
 * blank lines in the source; nothing here reads or writes the fields themselves.
 */
package com.bravario.android;

import java.util.Arrays;
import java.util.List;

/** Names of the profile fields. */
public final class ProfileFieldNames {
  /**
   * Arrays.asList gives a fixed-size list, so add or remove calls throw
   * UnsupportedOperationException; iteration follows the source order.
   */
  public static final List<String> fieldNames = Arrays.asList(
    "height",
    "body_type",
    "marital_status",

    "sexuality",
    "eyes",
    "hair",
    "ethnicity",
    "body_piercings",
    "tattoos",
    "star_sign",

    "what_i'm_interested_in_finding",
    "nationality",
    "languages_spoken",
    "smoking",
    "drinking",
    "fitness",
    "religion",
    "education",
    "have_children",
    "want_children",

    "headline_message",
    "about_me",
    "my_idea_of_a_fun_date",
    "skype_id",
    "what_i'm_doing_with_my_life..."
  );
}
