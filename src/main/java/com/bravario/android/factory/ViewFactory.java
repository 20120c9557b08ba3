/*
 * Builds Android profile screens from metadata rows held by a content provider, and converts
 * between those screens and profile JSON keyed by key ID. createViewFromMetadata reads every
 * metadata row and maps the profile JSON to key names with transformProfileDataToMap. For each key
 * it adds a heading and an EditText, Spinner or CheckBox group, or read-only text in view mode.
 * Each input widget carries its key name in the tag_profile_key tag, which createMetadataFromView
 * reads back to rebuild the JSON, turning names into key IDs through a name-to-ID map built from
 * the same provider. populateFacebookMetaDataInProfile fills profile JSON from Facebook fields
 * that match the metadata options, and the static methods share only the lazily loaded heading
 * colour.
 */
package com.bravario.android.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.bravario.android.R;
import com.bravario.android.data.model.FacebookMetaData;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.provider.SamContent;
import com.bravario.android.util.ArrayListIgnoreCase;
import com.bravario.android.util.CursorUtil;
import com.bravario.android.util.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewFactory {
  
  /**
   * Key names as they appear in the metadata key_name column; the view-building and Facebook code
   * compare each row's key_name against these with equals.
   */
  public static final String KEY_HEADLINE = "headline_message";
  public static final String KEY_SKYPE = "skype_id";
  public static final String KEY_ZODIAC = "star_sign";
  public static final String KEY_INTERESTED_FINDING = "what_i'm_interested_in_finding";
  public static final String KEY_LANGUAGES = "languages_spoken";
  public static final String KEY_MARITAL_STATUS = "marital_status";
  public static final String KEY_EDUCATION = "education";
  public static final String KEY_RELIGION = "religion";
  public static final String KEY_ABOUT = "about_me";
  public static final String KEY_WHAT_I_AM_DOING = "what_i'm_doing_with_my_life...";
  public static final String KEY_FUN_DATE = "my_idea_of_a_fun_date";

  /**
   * Cached heading colour shared by all calls; the all-ones value marks it as not yet read, so
   * applyHeadingStyle loads it from resources on first use and reuses it afterwards.
   */
  protected static int HEADING_COLOR = 0xFFFFFFFF;
  /**
   * Log tag, giving SAMViewFactory.
   */
  private static final String TAG = "SAM"
      + ViewFactory.class.getSimpleName();
  
  /**
   * Result of createViewFromMetadata: the vertical layout holding every generated view, plus a
   * subtitle that is the headline value in view mode and empty otherwise.
   */
  public static class ViewData {
    
    protected ViewGroup subview;
    protected String subtitle;
    
    public ViewData(ViewGroup newView, String newSubtitle) {
      // A layout is required; a null subtitle is turned into an empty string so getSubtitle never
      // returns null.
      if (newView == null)
        throw new IllegalArgumentException("View is null");
      if (newSubtitle == null)
        newSubtitle = "";
      subview = newView;
      subtitle = newSubtitle;
    }
    
    public String getSubtitle() {
      return subtitle;
    }
    
    public ViewGroup getSubview() {
      return subview;
    }
    
  }
  
  /**
   * Create a view from metadata and the profile data.
   * @throws IllegalStateException No metadata available
   */
  public static ViewData createViewFromMetadata(Context ctx, boolean editable,
      String profileData) throws IllegalStateException {
    Cursor cursor = null;
    ContentResolver cr = ctx.getContentResolver();
    String heading = "";
    // Queries every metadata row; each row supplies key_name and key_id, and for choice fields a
    // JSON array of allowed options in value.
    cursor = cr.query(SamContent.MetadataDao.CONTENT_URI, SamContent.MetadataDao.PROJECTION, null, null, null); 
    if (cursor == null)
      throw new IllegalStateException("No metadata available!");
    
    /**
     * The source of truth for creating each view is the metadata.
     * STATE: cursor.current() is a metadata entry.
     */
    LinearLayout out = new LinearLayout(ctx);
    String key;
    String value;
    String[] valuesArray;
    boolean isHeadline;
    Gson gson = new Gson();
    // Must run before the loop below: it walks the same cursor, so the moveToFirst that follows
    // rewinds it to the first metadata row.
    Map<String, String[]> profileMap = transformProfileDataToMap(cursor, profileData);
  
    out.setOrientation(LinearLayout.VERTICAL);
  
    cursor.moveToFirst();
    // A do-while processes the first row reached by moveToFirst; continue jumps to the moveToNext
    // condition, so skipped rows still advance the cursor.
    do {
      key = cursor.getString(cursor.getColumnIndex("key_name"));
      // A key counts as empty when it is absent, has no answers, or has one empty answer; for
      // example a profile holding languages_spoken as [""] hides that key in view mode.
      if (!editable && (profileMap.get(key) == null || profileMap.get(key).length == 0 ||
          (profileMap.get(key).length == 1 && getFirstValue(profileMap.get(key))
              .equals("")))) {
        // In view mode, skip keys that have no value set.
        continue;
      }
      isHeadline = key.equals(KEY_HEADLINE);
      // Edit mode labels every key; view mode labels every key except the headline, which is shown
      // as the pane's subtitle instead.
      if (editable || !isHeadline) {
        addTextView(ctx, out, null, lookupMetadataText(ctx, key), false, -1, true);
      }
      if (editable) {
        // These five keys are free text, so each gets an EditText holding the first stored answer,
        // single- or multi-line as isMultiLineField decides.
        if (isHeadline || key.equals(KEY_SKYPE)
            || key.equals(KEY_ABOUT) || key.equals(KEY_FUN_DATE) || key.equals(KEY_WHAT_I_AM_DOING)) {
          addTextView(ctx, out, key, getFirstValue(profileMap.get(key)), isMultiLineField(key));
        } else {
          // Choice fields take their allowed options from the metadata value column, a JSON array
          // of strings; an empty value is logged and leaves the key with only its label.
          value = cursor.getString(cursor.getColumnIndex("value"));
          if (TextUtils.isEmpty(value)) {
            AppLog.logWarning(TAG, "Unexpected empty value for " + key, null);
          } else {
            valuesArray = gson.fromJson(value, String[].class);
            // Multiple-answer keys become one CheckBox per option, ticked where the profile
            // already has that answer; the others become a Spinner preselected with the first
            // stored answer.
            if (isMultipleAnswerField(key)) {
              addCheckboxes(ctx, out, key, valuesArray, profileMap.get(key));
            } else {
              addSpinner(ctx, out, key, valuesArray,
                getFirstValue(profileMap.get(key)));
            }
          }
        }
      } else {
        if (isMultipleAnswerField(key)) {
          // A null key makes addCheckboxes read-only, drawing only the stored answers, all ticked.
          addCheckboxes(ctx, out, null, null, profileMap.get(key));
        } else {
          // The headline text is inserted at index 0 so it sits above all other views; other
          // values are appended in metadata order.
          addTextView(ctx, out, null, getFirstValue(profileMap.get(key)), true,
              isHeadline ? 0 : -1);
        }
        //picks out the title on the fly.
        if (isHeadline) {
          heading = getFirstValue(profileMap.get(key));
        }
      }
    } while (cursor.moveToNext());
    
    cursor.close();
    /**
     * If nothing in the profile is viewable, display a placeholder
     * because it looks odd to have a completely blank profile view pane.
     */
    if (!editable && out.getChildCount() == 0) {
      addTextView(ctx, out, null, ctx.getString(R.string.sam_profile_additional_empty), true);
    }
    
    // heading stays empty in edit mode because it is captured only in the view-mode branch.
    return new ViewData(out, heading);
  }
  
  /**
   * Key IDs are present in the server response, not the Strings which we present on
   * the client.
   * @throws IllegalStateException No metadata available
   */
  public static void populateFacebookMetaDataInProfile(Context ctx,
      Profile profile, FacebookMetaData facebookLookup)
  throws IllegalStateException {
    String key;
    Cursor cursor = null;
    ContentResolver cr = ctx.getContentResolver();
    cursor = cr.query(SamContent.MetadataDao.CONTENT_URI, SamContent.MetadataDao.PROJECTION, null, null, null);
    if (cursor == null) {
      Toast.makeText(ctx, "Please contact us -- we're not sure how this crash happens!", Toast.LENGTH_LONG).show();
      throw new IllegalStateException("No metadata available!");
    }
    
    Gson gson = new Gson();
    JsonObject out = new JsonObject();
    String value;
    String[] array;
    
    // Maps each key_name to its key_id so the output JSON is keyed by ID; the following
    // moveToFirst rewinds the cursor wherever this read left it.
    Map<String, String> headerLookup =  CursorUtil.readColumnMap(
        cursor,
        cursor.getColumnIndex("key_name"),
        cursor.getColumnIndex("key_id"));
    
    cursor.moveToFirst();
    // Loops until isLast instead of using moveToNext's return value; only the six keys tested
    // below are filled, and other metadata rows add nothing.
    while (true) {
      key = cursor.getString(cursor.getColumnIndex("key_name"));
      if (key.equals(KEY_ABOUT)) {
        String keyId = headerLookup.get(key);
        // The about-me text is copied as is, without comparing it to any option list.
        out.add(keyId, new JsonPrimitive(facebookLookup.getAbout_me()));
      } else if (key.equals(KEY_LANGUAGES)) {
        String keyId = headerLookup.get(key);
        
        value = cursor.getString(cursor.getColumnIndex("value"));
        array = gson.fromJson(value, String[].class);
        
        JsonArray thisArray;
        
        // Reuses the array when this key ID was already added, so repeated language rows append to
        // a single array.
        if (!out.has(keyId)) {
          thisArray = new JsonArray();
          out.add(keyId, thisArray);
        } else {
          thisArray = (JsonArray) out.get(keyId);
        }
        
        // Only Facebook languages found among the metadata options are kept, in Facebook's order.
        List<String> fromList = Arrays.asList(array);
        ArrayListIgnoreCase arrayListIgnore = new ArrayListIgnoreCase();
        arrayListIgnore.addAll(fromList);
        // Facebook languages are matched case-insensitively.
        for (String lang : facebookLookup.getLanguages()) {
          if (arrayListIgnore.contains(lang)) {
            thisArray.add(new JsonPrimitive(lang));
          }
        }
        
        JsonElement newValue = new JsonPrimitive("");
        // Collapses the same way createMetadataFromView does: no matches gives an empty string,
        // one match gives that string alone, two or more stay an array; for example matches
        // ["English"] become "English".
        if (thisArray.size() < 2) {
          if (thisArray.size() == 1)
            newValue = thisArray.get(0);
          
          out.remove(keyId);
          out.add(keyId, newValue);
        }
      } else if (key.equals(KEY_MARITAL_STATUS)) {
        String keyId = headerLookup.get(key);
        value = cursor.getString(cursor.getColumnIndex("value"));
        
        List<String> fromList = Arrays.asList(gson.fromJson(value, String[].class));
        ArrayListIgnoreCase arrayListIgnoreCase = new ArrayListIgnoreCase();
        arrayListIgnoreCase.addAll(fromList);
        // The Facebook value is stored only if it is one of the allowed options; otherwise the key
        // is left out of the JSON, and the zodiac and religion branches below follow the same
        // rule.
        if (arrayListIgnoreCase.contains(facebookLookup.getMarital_status()))
          out.add(keyId, new JsonPrimitive(facebookLookup.getMarital_status()));
      } else if (key.equals(KEY_EDUCATION)) {
        String keyId = headerLookup.get(key);
        value = cursor.getString(cursor.getColumnIndex("value"));
        
        List<String> fromList = Arrays.asList(gson.fromJson(value, String[].class));
        ArrayListIgnoreCase arrayListIgnoreCase = new ArrayListIgnoreCase();
        arrayListIgnoreCase.addAll(fromList);
        // Use the first Facebook education entry that matches an option.
        for (String educ : facebookLookup.getEducation()) {
          if (arrayListIgnoreCase.contains(educ)) {
            // break keeps the first matching entry, so the education key is added at most once.
            out.add(keyId, new JsonPrimitive(educ));
            break;
          }
        }
      } else if (key.equals(KEY_ZODIAC)) {
        String keyId = headerLookup.get(key);
        value = cursor.getString(cursor.getColumnIndex("value"));
        
        List<String> compareList = Arrays.asList(gson.fromJson(value, String[].class));
        ArrayListIgnoreCase arrayListIgnoreCase = new ArrayListIgnoreCase();
        arrayListIgnoreCase.addAll(compareList);
        if (arrayListIgnoreCase.contains(facebookLookup.getZodiac()))
          out.add(keyId, new JsonPrimitive(facebookLookup.getZodiac()));
        
      } else if (key.equals(KEY_RELIGION)) {
        String keyId = headerLookup.get(key);
        value = cursor.getString(cursor.getColumnIndex("value"));
        
        List<String> compareList = Arrays.asList(gson.fromJson(value, String[].class));
        ArrayListIgnoreCase arrayListIgnoreCase = new ArrayListIgnoreCase();
        arrayListIgnoreCase.addAll(compareList);
        if (arrayListIgnoreCase.contains(facebookLookup.getReligion()))
          out.add(keyId, new JsonPrimitive(facebookLookup.getReligion()));
      }
      if (cursor.isLast())
        break;
      else
        cursor.moveToNext();
    }
    cursor.close();
    
    // The built object replaces the profile's data outright, so afterwards it holds only the keys
    // filled above.
    profile.setProfileData(out.toString());
  }
  
  /**
   * Create a profile data JSON string from the views in the layout.
   * Checkbox groups with fewer than two answers are stored as a single value.
   * @throws IllegalStateException Unexpected view class
   */
  public static String createMetadataFromView(Context ctx, LinearLayout out) {
    JsonObject json = new JsonObject();
    ArrayList<String> arrayIndexes = new ArrayList<String>();
    
    // Map key names to key IDs.
    ContentResolver cr = ctx.getContentResolver();
    // Only names and IDs are needed here, so the projection is narrowed to these two columns.
    Cursor cursor = cr.query(SamContent.MetadataDao.CONTENT_URI, new String[] {
        "key_name", "key_id" }, null, null, null);
    Map<String, String> headerLookup =  CursorUtil.readColumnMap(
        cursor,
        cursor.getColumnIndex("key_name"),
        cursor.getColumnIndex("key_id"));
    cursor.close();
    
    int max = out.getChildCount();
    Class<?> objClass;
    for (int i = 0; i < max; i++) {
      View curr = out.getChildAt(i);
      objClass = curr.getClass();
      // Views without a profile key tag, such as the heading TextViews created with a null key,
      // are skipped.
      String value = (String) curr.getTag(R.id.tag_profile_key);
      if (value == null)
        continue;
      else {
        String keyId = headerLookup.get(value);
        // Classes are compared exactly, so a subclass of these widgets, or a plain TextView that
        // carries a key tag, reaches the exception below.
        if (objClass.equals(Spinner.class)) {
          json.add(keyId, new JsonPrimitive(getStringFromSpinner((Spinner) curr)));
        } else if (objClass.equals(EditText.class)) {
          EditText editText = (EditText) curr;
          json.add(keyId, new JsonPrimitive(editText.getText().toString()));
        } else if (objClass.equals(CheckBox.class)) {
          //When selecting an array, we may not have initialised the array yet.
          JsonArray thisArray;
          // The first CheckBox of a key creates its array and records the key ID, so every box of
          // the group, ticked or not, lands in one array and a group with no ticks still produces
          // the key.
          if (!json.has(keyId)) {
            arrayIndexes.add(keyId);
            thisArray = new JsonArray();
            json.add(keyId, thisArray);
          } else {
            thisArray = (JsonArray) json.get(keyId);
          }
          
          if (((CheckBox) curr).isChecked())
            thisArray.add(new JsonPrimitive( ((CheckBox) curr).getText().toString()));
        } else {
          throw new IllegalStateException("Unexpected view class " + objClass.toString());
        }
      }
    }
    
    JsonArray thisArray;
    // Runs after all children are read so each group's final size is known; a group with no ticks
    // becomes "", one tick becomes that text, and two or more ticks stay an array.
    for (String keyId : arrayIndexes) {
      thisArray = (JsonArray) json.get(keyId);
      // If there's only one answer in this array, just use the primitive value.
      JsonElement newValue = new JsonPrimitive("");
      if (thisArray.size() < 2) {
        if (thisArray.size() == 1)
          newValue = thisArray.get(0);
        
        json.remove(keyId);
        json.add(keyId, newValue);
      }
    }

    return json.toString();
  }
  
  /**
   * Adds one CheckBox per answer. A non-empty clickHappy means edit mode: the boxes list every
   * option in compare, are clickable and focusable, and are ticked when the option equals an entry
   * of current. Otherwise the boxes list only current, all ticked and inert. Either way each box
   * is tagged with clickHappy.
   */
  protected static void addCheckboxes(Context ctx, ViewGroup out,
      String clickHappy, String[] compare, String[] current) {
    boolean editable = (!TextUtils.isEmpty(clickHappy));
    String[] array = editable ? compare : current;
    CheckBox me;
    for (String s : array) {
      me = new CheckBox(ctx);
      me.setText(s);
      me.setClickable(editable);
      me.setFocusable(editable);
      me.setButtonDrawable(R.drawable.small_checkbox);
      me.setTag(R.id.tag_profile_key, clickHappy);
      if (editable) {
        // Matching is exact and case-sensitive through inStringArray, so "english" would not tick
        // an "English" box.
        me.setChecked(inStringArray(s, current) >= 0);
      } else {
        me.setChecked(true);
      }
      out.addView(me);
    }
  }
  
  /**
   * @param clickHappy Key present and editable
   * @param setValue
   */
  protected static void addSpinner(Context ctx, ViewGroup out,
      String clickHappy, String[] array, String setValue) {
    // Builds a Spinner with a blank first entry, populateSpinner's default, and preselects
    // setValue; only a non-empty key makes it focusable, and the key goes into the tag for
    // createMetadataFromView.
    Spinner me = new Spinner(ctx);
    boolean clickable = (clickHappy != null && clickHappy.length() > 0);
    populateSpinner(ctx, me, array, setValue);
    me.setFocusable(clickable);
    me.setTag(R.id.tag_profile_key, clickHappy);
    out.addView(me);
  }
  
  /**
   * Convenience form that appends the view after the existing children and never applies heading
   * style.
   */
  protected static void addTextView(Context ctx, ViewGroup out,
      String clickHappy, String setValue, boolean mightBeMultiLine) {
    addTextView(ctx, out, clickHappy, setValue, mightBeMultiLine, -1);
  }
  
  protected static void addTextView(Context ctx, ViewGroup out,
      String clickHappy, String setValue, boolean mightBeMultiLine, int inPos) {
    addTextView(ctx, out, clickHappy, setValue, mightBeMultiLine, inPos, false);
  }

  /**
   * Add a text view to the layout: an EditText when a key is given, otherwise
   * a TextView, styled as a heading if isLabel is set.
   */
  protected static void addTextView(Context ctx, ViewGroup out,
      String clickHappy, String setValue, boolean mightBeMultiLine, int inPos,
      boolean isLabel) {
    // A non-empty key makes an EditText with an editable buffer; otherwise a TextView with a
    // spannable buffer is made, and the key, possibly null, is still written to the tag.
    boolean inputSpan = (clickHappy != null && clickHappy.length() > 0);
    TextView me = inputSpan ? new EditText(ctx) : new TextView(ctx);
    me.setTag(R.id.tag_profile_key, clickHappy);
    me.setText(setValue, inputSpan ? TextView.BufferType.EDITABLE : TextView.BufferType.SPANNABLE);
    if (inputSpan) {
      // Text with sentence capitalisation and auto-correct, multi-line if allowed.
      me.setInputType(mightBeMultiLine ? 180225 : 49153);
    }
    // Multi-line inputs show at least two lines, with text starting at the top.
    if (mightBeMultiLine && inputSpan) {
      me.setMinLines(2);
      me.setGravity(Gravity.TOP);
    }
    // Heading style applies only to non-input views, so isLabel has no effect on EditTexts.
    if (!inputSpan && isLabel) {
      applyHeadingStyle(ctx, me);
    }
    // inPos -1 appends after the current children; any other value inserts at that index, so 0
    // puts the view first.
    out.addView(me, inPos == -1 ? out.getChildCount() : inPos);
  }
  
  public static void applyHeadingStyle(Context ctx, TextView view) {
    // The colour is read from resources once, then the cached value is reused.
    if (HEADING_COLOR == 0xFFFFFFFF)
      HEADING_COLOR = ctx.getResources().getColor(R.color.light__heading_colour);
    // The text is replaced with its upper-case form, so this must run after the view's text is
    // set.
    view.setText(view.getText().toString().toUpperCase());
    view.setTypeface(null, Typeface.BOLD);
    view.setTextColor(HEADING_COLOR);
    view.setPadding(5, 15, 0, 2);
  }
  
  protected static String getFirstValue(String[] array) {
    // Returns null for a null or empty array.
    return (array != null && array.length > 0) ? array[0] : null;
  }
  
  /**
   * No selection is reported as an empty string rather than null.
   */
  public static String getStringFromSpinner(Spinner spinner) {
    Object obj = spinner.getSelectedItem();
    return obj == null ? "" : obj.toString();
  }
  
  /**
   * Linear scan with String.equals on the search term, returning the zero-based index of the first
   * match or -1, and -1 for a null haystack; for example "b" in ["a","b","b"] gives 1.
   */
  protected static int inStringArray(String searchTerm, String[] haystack) {
    int i = -1;
    if (haystack == null)
      return i;
    for (String s : haystack) {
      i++;
      if (searchTerm.equals(s))
        return i;
    }
    return -1;
  }
  
  /**
   * Compares each adapter item to searchTerm with the item's equals, returning the first matching
   * position or -1.
   */
  public static int inSpinnerOptions(Spinner thisSpinner, String searchTerm) {
    Adapter adapter = thisSpinner.getAdapter();
    int max = adapter.getCount();
    Object thisItem;
    for (int i = 0; i < max; i++) {
      thisItem = adapter.getItem(i);
      if (thisItem.equals(searchTerm))
        return i;
    }
    return -1;
  }
  
  /**
   * Only these two keys take several answers; they become CheckBox groups and are stored as arrays
   * when two or more are chosen.
   */
  protected static boolean isMultipleAnswerField(String key) {
    return key.equals(KEY_INTERESTED_FINDING)
        || key.equals(KEY_LANGUAGES);
  }
  
  /**
   * True for every key except the Skype ID and headline; createViewFromMetadata consults it only
   * for the five free-text keys.
   */
  protected static boolean isMultiLineField(String key) {
    return !(key.equals(KEY_SKYPE) || key.equals(KEY_HEADLINE));
  }
  
  /**
   * Look up the display label for a metadata key, or null if the key is unknown.
   */
  protected static String lookupMetadataText(Context ctx, String key) {
    // Matching is exact on the key name, so a key must equal a KEY_ constant or one of the
    // literals below to get a label.
    String out = null;
    if (key.equals("height"))
      out = ctx.getString(R.string.sam_metadata_height);
    else if (key.equals("body_type"))
      out = ctx.getString(R.string.sam_metadata_body_type);
    else if (key.equals(KEY_MARITAL_STATUS))
      out = ctx.getString(R.string.sam_metadata_marital_status);
    else if (key.equals("sexuality"))
      out = ctx.getString(R.string.sam_metadata_sexuality);
    else if (key.equals("eyes"))
      out = ctx.getString(R.string.sam_metadata_eyes);
    else if (key.equals("hair"))
      out = ctx.getString(R.string.sam_metadata_hair);
    else if (key.equals("ethnicity"))
      out = ctx.getString(R.string.sam_metadata_ethnicity);
    else if (key.equals("body_piercings"))
      out = ctx.getString(R.string.sam_metadata_body_piercings);
    else if (key.equals("tattoos"))
      out = ctx.getString(R.string.sam_metadata_tattoos);
    else if (key.equals(KEY_ZODIAC))
      out = ctx.getString(R.string.sam_metadata_star_sign);
    else if (key.equals(KEY_INTERESTED_FINDING))
      out = ctx.getString(R.string.sam_metadata_what_i_am_interested_in_finding);
    else if (key.equals("nationality"))
      out = ctx.getString(R.string.sam_metadata_nationality);
    else if (key.equals(KEY_LANGUAGES))
      out = ctx.getString(R.string.sam_metadata_languages_spoken);
    else if (key.equals("smoking"))
      out = ctx.getString(R.string.sam_metadata_smoking);
    else if (key.equals("drinking"))
      out = ctx.getString(R.string.sam_metadata_drinking);
    else if (key.equals("fitness"))
      out = ctx.getString(R.string.sam_metadata_fitness);
    else if (key.equals(KEY_RELIGION))
      out = ctx.getString(R.string.sam_metadata_religion);
    else if (key.equals(KEY_EDUCATION))
      out = ctx.getString(R.string.sam_metadata_education);
    else if (key.equals("have_children"))
      out = ctx.getString(R.string.sam_metadata_have_children);
    else if (key.equals("want_children"))
      out = ctx.getString(R.string.sam_metadata_want_children);
    else if (key.equals(KEY_HEADLINE))
      out = ctx.getString(R.string.sam_metadata_headline_message);
    else if (key.equals(KEY_ABOUT))
      out = ctx.getString(R.string.sam_metadata_about_me);
    else if (key.equals(KEY_FUN_DATE))
      out = ctx.getString(R.string.sam_metadata_my_idea_of_a_fun_date);
    else if (key.equals(KEY_SKYPE))
      out = ctx.getString(R.string.sam_metadata_skype_id);
    else if (key.equals(KEY_WHAT_I_AM_DOING))
      out = ctx.getString(R.string.sam_metadata_what_i_am_doing_with_my_life);
    else
      AppLog.logWarning(TAG, "Unknown metadata key " + key, null);
    
    return out;
  }

  public static void populateSpinner(Context ctx, Spinner me,
      String[] compare, String current) {
    // Defaults to prepending a blank choice.
    populateSpinner(ctx, me, compare, true, current);
  }

  /**
   * Generate the adapter for the view
   * @param me
   * @param compare Options the spinner can show
   * @param current Starting value of the spinner
   * @param addBlank Prepend an empty choice to the adapter?
   */
  public static void populateSpinner(Context ctx, Spinner me,
      String[] compare, boolean addBlank, String current) {
    // The adapter uses the platform's standard spinner item and dropdown layouts.
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    // The blank entry takes position 0, ahead of the options in their given order.
    if (addBlank)
      adapter.add("");
    for (String s : compare)
      adapter.add(s);
    me.setAdapter(adapter);
    // With the blank at 0, each option's index in compare is shifted by one: "Single" at compare
    // index 2 selects position 3, and a value not found gives -1 + 1 = 0, the blank; false skips
    // the selection animation.
    if (current != null)
      me.setSelection(inStringArray(current, compare) + 1, false);
  }
  
  /**
   * Set the appropriate option from the adapter.
   */
  public static void setSpinnerSelection(Spinner me, String selected) {
    // Null leaves the spinner's current selection unchanged.
    if (selected != null)
      me.setSelection(inSpinnerOptions(me, selected));
  }
  
  /**
   * Transform profile data (a JSON object keyed by key ID) into a map of
   * key names to their answers.
   */
  protected static Map<String, String[]> transformProfileDataToMap(Cursor cursor,
      String profileData) {
    // Null or empty profile data returns an empty map without moving the cursor.
    Map<String, String[]> out = new HashMap<String, String[]>();
    if (!TextUtils.isEmpty(profileData)) {
      JsonParser parser = new JsonParser();
      // The data must parse as a JSON object whose member names are key IDs.
      JsonObject json = parser.parse(profileData).getAsJsonObject();
      String keyID;
      String keyString;
      String[] interests;
      JsonElement thisElem;
      
      cursor.moveToFirst();
      do {
        // Iterates metadata rows rather than JSON members, so JSON entries whose ID has no
        // metadata row are ignored.
        keyID = cursor.getString(cursor.getColumnIndex("key_id"));
        keyString = cursor.getString(cursor.getColumnIndex("key_name"));
        if (json.has(keyID)) {
          thisElem = json.get(keyID);
          // Arrays map to one string per element, and any other element becomes a one-entry array;
          // for example {"7":["English","French"]} with a row whose key_id is 7 and key_name is
          // languages_spoken yields languages_spoken mapped to ["English","French"].
          interests = thisElem.isJsonArray() ?
              new String[((JsonArray) thisElem).size()] : new String[1];
          
          if (thisElem.isJsonArray()) {
            int i = -1;
            for (JsonElement elem : (JsonArray) thisElem) {
              interests[++i] = elem.getAsString();
            }
          } else {
            interests[0] = thisElem.getAsString();
          }
          
          // Keys are stored by name, so a later row with the same key_name overwrites the earlier
          // entry.
          out.put(keyString, interests);
        }
      } while (cursor.moveToNext());
    }
    return out;
  }
  
}
