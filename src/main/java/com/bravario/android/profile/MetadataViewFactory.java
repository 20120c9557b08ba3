/*
 * Builds a profile-details form from metadata rows queried through the content resolver, and reads
 * the form back as JSON. Each row carries a key name, a key id and a JSON array of allowed
 * options. createProfileLayout turns stored profile JSON, keyed by key id, into a vertical
 * LinearLayout of captions, text inputs, checkboxes and spinner rows, tagging each input view with
 * its key name. collectProfileData walks that layout's direct children, maps each tag back to a
 * key id and serialises what was entered. fillProfileData builds the same JSON shape from Facebook
 * data. The builders rely on order: a caption view is appended first, then removed and reused as a
 * hint or label by the input added right after it.
 */
package com.bravario.android.profile;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.text.InputType;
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

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.bravario.android.R;
import com.bravario.android.data.model.FacebookMetaData;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.CaseInsensitiveList;
import com.bravario.android.util.CursorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetadataViewFactory {

    private static final String TAG = "SAM" + MetadataViewFactory.class.getSimpleName();


    /**
     * Cached heading colour, shared by every layout built in the process; -1 means not loaded yet
     * and is filled on first use by applyHeadingStyle. A resolved opaque white also equals -1 as
     * an int, so that colour would just be looked up again on each call.
     */
    protected static int headingColour = -1;





    /**
     * Pairs the built form with the headline text found in read-only mode. The constructor turns a
     * null headline into an empty string.
     */
    public final static class LayoutResult {
        protected String headline;
        protected ViewGroup layout;

        public LayoutResult(ViewGroup layout, String headline) {
            if (headline == null) {
                headline = "";
            }

            this.layout = layout;
            this.headline = headline;
        }

        public final ViewGroup getLayout() {
            return layout;
        }
    }

    /**
     * In editable mode every metadata row produces a caption plus an input. In read-only mode only
     * rows with a non-blank stored value appear, and the headline is returned separately as well
     * as shown at the top. Throws IllegalStateException when the query yields no cursor.
     */
    public static LayoutResult createProfileLayout(Activity context, boolean editable, String dataJson) {
        LinearLayout holder = new LinearLayout(context);
        // No selection is given, so every metadata row is returned, and the cursor's row order
        // becomes the order of rows in the form.
        Cursor metadataCursor = context.getContentResolver().query(SamContract.MetadataColumns.contentUri, SamContract.MetadataColumns.projection, null, null, null);

        String headline = "";

        if (metadataCursor == null) {
            AppLog.logVerbose(TAG, "From TAG: No metadata available!");
            throw new IllegalStateException("No metadata available!");
        } else {
            Gson gson = new Gson();

            // parseMetadataMap walks the same cursor to its end, which is why it is rewound just
            // below.
            Map<String, String[]> data = parseMetadataMap(metadataCursor, dataJson);

            holder.setOrientation(LinearLayout.VERTICAL);

            // The do/while below reads the current row before checking moveToNext, so it expects
            // the cursor to hold at least one row.
            metadataCursor.moveToFirst();
            AppLog.logVerbose(TAG, "From TAG: Yes metadata inSide Do while");
            do {
                String keyName = metadataCursor.getString(metadataCursor.getColumnIndex("key_name"));
                // In read-only mode a key is skipped when it has no stored array, an empty array,
                // or exactly one empty string. For example [""] is hidden, while ["", "x"] or
                // ["Single"] is shown.
                if (editable || (data.get(keyName) != null
                        && data.get(keyName).length != 0
                        && (data.get(keyName).length != 1 || !firstOrNull(data.get(keyName)).equals("")))) {
                    // In read-only mode the headline gets no caption; its text is inserted at
                    // index 0 further down, above everything else.
                    boolean isHeadline = keyName.equals("headline_message");

                    if (editable || !isHeadline) {
                        String caption = null;
                        if (keyName.equals("height")) {
                            caption = context.getString(R.string.sam_metadata_height);
                        }
                        else if (keyName.equals("body_type")) {
                            caption = context.getString(R.string.sam_metadata_body_type);
                        }
                        else if (keyName.equals("marital_status")) {
                            caption = context.getString(R.string.sam_metadata_marital_status);
                        }
                        else if (keyName.equals("sexuality")) {
                            caption = context.getString(R.string.sam_metadata_sexuality);
                        }
                        else if (keyName.equals("eyes")) {
                            caption = context.getString(R.string.sam_metadata_eyes);
                        }
                        else if (keyName.equals("hair")) {
                            caption = context.getString(R.string.sam_metadata_hair);
                        } else if (keyName.equals("ethnicity")) {
                            caption = context.getString(R.string.sam_metadata_ethnicity);
                        }
                        else if (keyName.equals("body_piercings")) {
                            caption = context.getString(R.string.sam_metadata_body_piercings);
                        }
                        else if (keyName.equals("tattoos")) {
                            caption = context.getString(R.string.sam_metadata_tattoos);
                        }
                        else if (keyName.equals("star_sign")) {
                            caption = context.getString(R.string.sam_metadata_star_sign);
                        }
                        else if (keyName.equals("what_i'm_interested_in_finding")) {
                            caption = context.getString(R.string.sam_metadata_what_i_am_interested_in_finding);
                        }
                        else if (keyName.equals("nationality")) {
                            caption = context.getString(R.string.sam_metadata_nationality);
                        }
                        else if (keyName.equals("languages_spoken")) {
                            caption = context.getString(R.string.sam_metadata_languages_spoken);
                        }
                        else if (keyName.equals("smoking")) {
                            caption = context.getString(R.string.sam_metadata_smoking);
                        }
                        else if (keyName.equals("drinking")) {
                            caption = context.getString(R.string.sam_metadata_drinking);
                        }
                        else if (keyName.equals("fitness")) {
                            caption = context.getString(R.string.sam_metadata_fitness);
                        }
                        else if (keyName.equals("religion")) {
                            caption = context.getString(R.string.sam_metadata_religion);
                        }
                        else if (keyName.equals("education")) {
                            caption = context.getString(R.string.sam_metadata_education);
                        }
                        else if (keyName.equals("have_children")) {
                            caption = context.getString(R.string.sam_metadata_have_children);
                        }
                        else if (keyName.equals("want_children")) {
                            caption = context.getString(R.string.sam_metadata_want_children);
                        }
                        else if (keyName.equals("headline_message")) {
                            caption = context.getString(R.string.sam_metadata_headline_message);
                        }
                        else if (keyName.equals("about_me")) {
                            caption = context.getString(R.string.sam_metadata_about_me);
                        }
                        else if (keyName.equals("my_idea_of_a_fun_date")) {
                            caption = context.getString(R.string.sam_metadata_my_idea_of_a_fun_date);
                        }
                        else if (keyName.equals("skype_id")) {
                            caption = context.getString(R.string.sam_metadata_skype_id);
                        }
                        else if (keyName.equals("what_i'm_doing_with_my_life...")) {
                            caption = context.getString(R.string.sam_metadata_what_i_am_doing_with_my_life);
                        }
                        else {
                            // An unrecognised key leaves caption null, yet a caption row is still
                            // added below with empty text.
                            AppLog.logWarning(TAG, "Unknown metadata key " + keyName, null);
                        }

                        // No key is passed, so this is a plain heading-styled TextView appended as
                        // the last child, where the input builders below expect to find it.
                        addTextRowWithOptions(context,holder, null, caption, false, -1, true);
                    }

                    // This flag reaches addTextRow as its editable argument, which only decides
                    // the multi-line input flag. So skype_id and the headline stay single-line,
                    // while the three long free-text keys become multi-line.
                    boolean isEmbeddedHeading = false;

                    if (editable) {
                        if (isHeadline || keyName.equals("skype_id") || keyName.equals("about_me")
                                || keyName.equals("my_idea_of_a_fun_date") || keyName.equals("what_i'm_doing_with_my_life...")) {

                            // Only the first stored value is used for a free-text key.
                            String value = firstOrNull(data.get(keyName));
                            if (keyName.equals("skype_id") || keyName.equals("headline_message")) {
                                isEmbeddedHeading = false;
                            }
                            else {
                                isEmbeddedHeading = true;
                            }
                            // A non-empty key makes addTextRowWithOptions build a TextInputLayout
                            // that absorbs the caption just added as its hint.
                            addTextRow(context,holder, keyName, value, isEmbeddedHeading);
                        } else {
                            // The value column holds the JSON array of allowed options for this
                            // key.
                            String title = metadataCursor.getString(metadataCursor.getColumnIndex("value"));
                            // With no option list the caption stays in the form with no input
                            // beneath it, so collectProfileData never sees this key.
                            if (TextUtils.isEmpty(title)) {
                                // This represents an error and issue, as we ought to have found some data
                                AppLog.logWarning(TAG, "ViewFactory: Unexpected empty value for " + keyName, null);
                            } else {
                                // For example '["Single","Married"]' parses to a two-element
                                // array.
                                String[] items = gson.fromJson(title, String[].class);
                                if (needsCheckBoxes(keyName)) {
                                    // In edit mode one checkbox is created per allowed option. The
                                    // caption stays above them as a separate row.
                                    addCheckBoxes(context, holder, keyName, items, data.get(keyName));
                                } else {
                                    try {
                                        String value = firstOrNull(data.get(keyName));
                                        LinearLayout spinnerHolder = new LinearLayout(context);
                                        spinnerHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        spinnerHolder.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fine_border_lower));
                                        spinnerHolder.setOrientation(LinearLayout.HORIZONTAL);
                                        spinnerHolder.setGravity(Gravity.CENTER_VERTICAL);

                                        // keyName comes from the cursor and is non-empty here
                                        // unless the row's key name is blank, so the spinner is
                                        // normally focusable.
                                        boolean showSelector = !TextUtils.isEmpty(keyName);
                                        MaterialSpinner spinner = new MaterialSpinner(context);
                                        spinner.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                        // The spinner gets a blank first entry, followed by the
                                        // options, with the stored value preselected.
                                        setMaterialSpinnerItems(spinner, items, value);

                                        spinner.setFocusable(showSelector);



                                        // the caption added just before moves into the row, left of the spinner
                                        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        // The caption must be the holder's last child at this
                                        // point; it is given a small left padding and wrap-content
                                        // size before being moved into the row.
                                        View catLabel = holder.getChildAt(holder.getChildCount() - 1);
                                        holder.removeView(catLabel);
                                        catLabel.setPadding(5, 0, 0, 0);
                                        catLabel.setLayoutParams(spinnerParams);


                                        // Weight 1 lets the spinner take the width the label
                                        // leaves over, with its text right-aligned.
                                        spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));


                                        spinnerHolder.addView(catLabel);
                                        spinnerHolder.addView(spinner);

                                        // The tag goes on the row, not on the spinner.
                                        // collectProfileData recognises the row by its
                                        // LinearLayout class and reads child 1, which is the
                                        // spinner because the label was added first.
                                        spinnerHolder.setTag(R.id.tag_profile_key, keyName);
                                        holder.addView(spinnerHolder);
                                    }catch (Exception e){

                                        // A failure here is only logged. Depending on where it
                                        // happened, the key can be left without a spinner row and
                                        // even without its caption.
                                        AppLog.logWarning(TAG,"ViewFactory:addSpinner have issue ,Mode : editable =true" + e.getMessage(), null);

                                    }



                                }
                            }
                        }
                    } else {
                        if (needsCheckBoxes(keyName)) {
                            // A null keyId puts addCheckBoxes in read-only mode. It shows only the
                            // stored values, each one checked and not clickable.
                            addCheckBoxes(context, holder, null, null, data.get(keyName));
                        } else {
                            String value = firstOrNull(data.get(keyName));
                            // Index 0 makes the headline the first child; other values are
                            // appended after their caption. With no key, addTextRowAt produces a
                            // plain TextView.
                            addTextRowAt(context, holder, null, value, true, isHeadline ? 0 : -1);
                        }

                        if (isHeadline) {
                            headline = firstOrNull(data.get(keyName));
                        }
                    }
                }
            } while (metadataCursor.moveToNext());
        }

        if (metadataCursor != null) {
            metadataCursor.close();
        }

        // Adds a placeholder line when read-only mode found nothing to show. In edit mode there is
        // at least one caption per row, so this is skipped.
        if (!editable && holder.getChildCount() == 0) {
            addTextRow(context, holder, null, context.getString(R.string.sam_profile_additional_empty), true);
        }

        return new LayoutResult(holder, headline);
    }


    /**
     * Builds profile JSON keyed by key id from Facebook data for five keys; other rows add
     * nothing. about_me is copied as is. Each option-based key keeps Facebook's value only when
     * CaseInsensitiveList.contains accepts it against the row's allowed options, and stores
     * Facebook's own string, not the list item.
     */
    public static void fillProfileData(Context context, Profile profile, FacebookMetaData fbdata) {
        Cursor metadataCursor = context.getContentResolver().query(SamContract.MetadataColumns.contentUri, SamContract.MetadataColumns.projection, null, null, null);
        if (metadataCursor == null) {
            throw new IllegalStateException("No metadata available!");
        } else {
            Gson gson = new Gson();
            JsonObject metadata = new JsonObject();
            // The map is looked up by key name to get the JSON property name for each row. The
            // cursor is rewound before the loop so iteration starts at the first row, whatever
            // position reading the map left it in.
            Map<String, String> selectMapping = CursorUtil.readColumnMap(metadataCursor,
                    metadataCursor.getColumnIndex("key_name"),
                    metadataCursor.getColumnIndex("key_id"));

            metadataCursor.moveToFirst();

            do {
                String val;
                String keyName = metadataCursor.getString(metadataCursor.getColumnIndex("key_name"));

                if (keyName.equals("about_me")) {
                    metadata.add(selectMapping.get(keyName), new JsonPrimitive(fbdata.getAbout_me()));
                } else if (keyName.equals("languages_spoken")) {
                    // Languages are written only when Facebook supplied at least one, so an empty
                    // list leaves the property absent rather than storing an empty array.
                    if (fbdata.getLanguages() != null && fbdata.getLanguages().size() > 0) {
                        String metadataID = selectMapping.get(keyName);
                        String title = metadataCursor.getString(metadataCursor.getColumnIndex("value"));
                        String[] items = gson.fromJson(title, String[].class);
                        JsonArray valArray;
                        // Both branches end with a fresh empty array stored under the id, so any
                        // earlier entry for that id is replaced.
                        if (!metadata.has(metadataID)) {
                            valArray = new JsonArray();
                            metadata.add(metadataID, valArray);
                        } else {
                            metadata.remove(metadataID);
                            valArray = new JsonArray();
                            metadata.add(metadataID, valArray);
                        }
                        List<String> array = Arrays.asList(items);
                        CaseInsensitiveList list = new CaseInsensitiveList();
                        list.addAll(array);
                        // Facebook order is kept. For example, with allowed ["English","French"]
                        // and Facebook ["French","German"], the result is ["French"] when contains
                        // matches "French", and German is dropped.
                        for (String lang : fbdata.getLanguages()) {
                            if (list.contains(lang)) {
                                valArray.add(new JsonPrimitive(lang));
                            }
                        }
                    }

                } else if (keyName.equals("marital_status")) {
                    val = fbdata.getMarital_status();
                    String metadataID = selectMapping.get(keyName);
                    String title = metadataCursor.getString(metadataCursor.getColumnIndex("value"));
                    String[] items = gson.fromJson(title, String[].class);
                    List<String> array = Arrays.asList(items);
                    CaseInsensitiveList list = new CaseInsensitiveList();
                    list.addAll(array);


                    if (list.contains(fbdata.getMarital_status())) {
                        metadata.add(metadataID, new JsonPrimitive(val));
                    }

                } else if (keyName.equals("education")) {

                    String metadataID = selectMapping.get(keyName);
                    String title = metadataCursor.getString(metadataCursor.getColumnIndex("value"));
                    String[] items = gson.fromJson(title, String[].class);
                    List<String> array = Arrays.asList(items);
                    CaseInsensitiveList list = new CaseInsensitiveList();
                    list.addAll(array);

                    // Only the first Facebook education entry found in the list is stored, as a
                    // single string rather than an array.
                    for (String edu : fbdata.getEducation()) {
                        if (list.contains(edu)) {
                            metadata.add(metadataID, new JsonPrimitive(edu));
                            break;
                        }
                    }
                } else if (keyName.equals("star_sign")) {
                    val = fbdata.getZodiac();
                    String metadataID = selectMapping.get(keyName);
                    String title = metadataCursor.getString(metadataCursor.getColumnIndex("value"));
                    String[] items = gson.fromJson(title, String[].class);
                    List<String> array = Arrays.asList(items);
                    CaseInsensitiveList list = new CaseInsensitiveList();
                    list.addAll(array);
                    if (list.contains(fbdata.getZodiac())) {
                        metadata.add(metadataID, new JsonPrimitive(val));
                    }
                } else if (keyName.equals("religion")) {
                    val = fbdata.getReligion();
                    String metadataID = selectMapping.get(keyName);
                    String title = metadataCursor.getString(metadataCursor.getColumnIndex("value"));
                    String[] items = gson.fromJson(title, String[].class);
                    List<String> array = Arrays.asList(items);
                    CaseInsensitiveList list = new CaseInsensitiveList();
                    list.addAll(array);
                    if (list.contains(fbdata.getReligion())) {
                        metadata.add(metadataID, new JsonPrimitive(val));
                    }
                }

            } while (metadataCursor.moveToNext());

            metadataCursor.close();
            // The object is serialised and handed to the profile, with keys that had no match left
            // out.
            profile.setProfileData(metadata.toString());
        }
    }

    /**
     * Expects a holder built by createProfileLayout in edit mode and inspects only its direct
     * children. Returns a JSON object string keyed by key id: strings for text and spinner rows,
     * and a string or array for checkbox groups.
     */
    public static String collectProfileData(Context context, LinearLayout holder) {
        ArrayList<String> multiItems = new ArrayList<String>();
        JsonObject metadata = new JsonObject();

        // Only the two columns needed for the name-to-id map are requested, so the cursor can be
        // closed as soon as the map is read.
        Cursor metadataCursor = context.getContentResolver().query(SamContract.MetadataColumns.contentUri,
                new String[]{"key_name", "key_id"}, null, null, null);

        Map<String, String> selectMapping = CursorUtil.readColumnMap(metadataCursor,
                metadataCursor.getColumnIndex("key_name"),
                metadataCursor.getColumnIndex("key_id"));

        metadataCursor.close();

        int childCount = holder.getChildCount();
        View child;
        Class viewClass;

        String tag;
        for (int i = 0; i < childCount; ++i) {
            child = holder.getChildAt(i);
            viewClass = child.getClass();
            // Captions and headings carry no tag and are skipped. So are read-only checkboxes,
            // which were tagged with null.
            tag = (String)child.getTag(R.id.tag_profile_key);
            if (tag != null) {
                // From here on the tag is the key id used as the JSON property name.
                tag = selectMapping.get(tag);

                // Classes are compared exactly rather than with instanceof, so a subclass view
                // falls through to the exception below. The spinner rows built by
                // createProfileLayout match the LinearLayout branch.
                if (viewClass.equals(Spinner.class)) {
                    Object val = ((Spinner) child).getSelectedItem();
                    metadata.add(tag, new JsonPrimitive(val == null ? "" : val.toString()));
                }
                else if(viewClass.equals(LinearLayout.class))
                {
                    LinearLayout child_t = ((LinearLayout) child);
                    // Child 0 of the row is the moved caption and child 1 the spinner. When the
                    // blank first entry is selected, the stored value is an empty string.
                    MaterialSpinner spinner = (MaterialSpinner) child_t.getChildAt(1);
                    CharSequence val = spinner.getText();
                    metadata.add(tag, new JsonPrimitive(val == null ? "" : val.toString()));
                } else if (viewClass.equals(EditText.class)) {
                    String val = ((EditText) child).getText().toString();
                    metadata.add(tag, new JsonPrimitive(val));
                } else if(viewClass.equals(TextInputLayout.class)){
                    // Free-text keys arrive here, since addTextRowWithOptions tags the
                    // TextInputLayout wrapper rather than the inner edit text.
                    String val = ((TextInputLayout) child).getEditText().getText().toString();
                    metadata.add(tag, new JsonPrimitive(val));
                } else if (viewClass.equals(CheckBox.class)) {
                    // Checkboxes of one key are siblings sharing a tag. The first one creates the
                    // array and records the key for the collapse step below, and later ones append
                    // to that array.
                    JsonArray valArray;
                    if (!metadata.has(tag)) {
                        multiItems.add(tag);
                        valArray = new JsonArray();
                        metadata.add(tag, valArray);
                    } else {
                        valArray = (JsonArray) metadata.get(tag);
                    }

                    CheckBox cb = (CheckBox) child;
                    if (cb.isChecked()) {
                        String val = cb.getText().toString();
                        valArray.add(new JsonPrimitive(val));
                    }
                } else {
                    // Any other tagged view type stops collection with an exception rather than
                    // being silently dropped.
                    throw new IllegalStateException("Unexpected view class " + viewClass.toString());
                }
            }
        }

        // arrays with fewer than two entries are stored as a single value
        for(String key : multiItems) {
            // For example, no boxes checked gives "", one checked ["English"] gives "English", and
            // two or more stay an array.
            JsonArray valArray = (JsonArray)metadata.get(key);

            JsonElement value = new JsonPrimitive("");
            if (valArray.size() < 2) {
                if (valArray.size() == 1) {
                    value = valArray.get(0);
                }

                metadata.remove(key);
                metadata.add(key, value);
            }
        }

        return metadata.toString();
    }

    /**
     * A non-empty keyId means edit mode: one box per allowed option, checked when the option is
     * among the stored values. Otherwise each stored value becomes a checked, non-clickable box,
     * so dataForKey must then be non-null.
     */
    private static void addCheckBoxes(Context context, ViewGroup holder, String keyId, String[] allData, String[] dataForKey) {
        boolean editable = !TextUtils.isEmpty(keyId);
        String[] items = editable ? allData : dataForKey;

        for (String item : items) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(item);


            checkBox.setClickable(editable);
            checkBox.setFocusable(editable);

            checkBox.setButtonDrawable(R.drawable.small_checkbox);

            checkBox.setTag(R.id.tag_profile_key, keyId);
            if (editable) {
                // Matching uses exact, case-sensitive equality through indexOf.
                checkBox.setChecked(indexOf(item, dataForKey) >= 0);
            } else {
                checkBox.setChecked(true);


            }
            try {
                final float scale = context.getResources().getDisplayMetrics().density;
                // Converts 10dp to pixels, adding 0.5 so the cast rounds to nearest. At density
                // 2.0 this is 20.5, which becomes 20.
                int padding_10dp = (int) (10 * scale + 0.5f);


                checkBox.setPadding(checkBox.getPaddingLeft() +  padding_10dp,
                        checkBox.getPaddingTop(), checkBox.getPaddingRight(),
                        checkBox.getPaddingBottom());
            } catch (Exception e) {
                e.printStackTrace();
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, (int) context.getResources().getDimension(R.dimen._8sdp), 0, 0);
            checkBox.setLayoutParams(layoutParams);

            holder.addView(checkBox);
        }
    }

    /**
     * Appends the row at the end and never applies heading style.
     */
    private static void addTextRow(Context context, ViewGroup holder, String keyId, String value, boolean editable) {
        addTextRowAt(context, holder, keyId, value, editable, -1);
    }

    private static void addTextRowAt(Context context, ViewGroup holder, String keyId, String value, boolean editable, int index) {
        addTextRowWithOptions(context, holder, keyId, value, editable, index, false);
    }

    /**
     * A non-empty keyId builds an editable TextInputLayout. It takes its hint from the holder's
     * last child, which must be a TextView caption, and then removes that caption. Without a key
     * it builds a plain TextView, heading-styled when embeddedHeading is set. An index of -1 means
     * append. Any exception is only logged, so a failed row is simply missing.
     */
    private static void addTextRowWithOptions(Context context, ViewGroup holder, String keyId, String value, boolean editable, int index, boolean embeddedHeading) {
        try {
            boolean hasKey = !TextUtils.isEmpty(keyId);
            TextView textView;
            TextInputLayout inputLayout = null;


            if (hasKey)
            {
                // The themed wrapper context applies the style to the TextInputLayout itself,
                // while the inner edit text uses the plain context.
                ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.TextInputLayout);
                inputLayout = new TextInputLayout(ctw);
                inputLayout.setHintTextAppearance(R.style.TextInputLayout);
                textView = new TextInputEditText(context);
                inputLayout.addView(textView);


                // the caption added just before becomes the hint of the input
                TextView tv = ((TextView) holder.getChildAt(holder.getChildCount() - 1));
                tv.setPadding(0,0,0,0);
                inputLayout.setHint(tv.getText().toString());


                holder.removeView(tv);
                inputLayout.setTag(R.id.tag_profile_key, keyId);
                // The EDITABLE buffer lets the user change the prefilled text.
                textView.setText(value, TextView.BufferType.EDITABLE);

                // A prefilled value gets extra top padding, leaving room for the floating hint
                // above the text.
                if (value != null && value.length() > 0) {
                    inputLayout.setPadding(5, (int) context.getResources().getDimension(R.dimen._15sdp), 0, 2);
                }
            } else {
                textView = new TextView(context);
                textView.setTag(R.id.tag_profile_key, keyId);
                textView.setText(value, TextView.BufferType.SPANNABLE);
            }

            if (hasKey) {

                // Input flags apply only to keyed inputs; editable adds the multi-line flag. Plain
                // TextViews keep their defaults.
                textView.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                        | (editable ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
            }

            // Heading style applies only to plain TextViews, so keyed inputs are never recoloured
            // or uppercased.
            if (!hasKey && embeddedHeading) {
                applyHeadingStyle(context, textView);
            }

            if (index == -1) {
                // Converting -1 to the current child count appends; the headline passes 0 to go
                // first.
                index = holder.getChildCount();
            }

            if (hasKey) {
                holder.addView(inputLayout, index);
            } else {
                holder.addView(textView, index);
            }
        }catch (Exception e){
            AppLog.logVerbose(TAG,"ViewFactory: addTextView have issue" + e.getMessage());
        }
    }

    /**
     * Colours the text, rewrites it in upper case using the default locale, and adds top padding.
     * Because the text is replaced, it must be set before this is called.
     */
    private static void applyHeadingStyle(Context context, TextView textView) {
        if (headingColour == -1) {
            headingColour = ContextCompat.getColor(context, R.color.light__heading_colour);
        }

        textView.setTextColor(headingColour);
        textView.setText(textView.getText().toString().toUpperCase());
        textView.setPadding(5, (int) context.getResources().getDimension(R.dimen._15sdp), 0, 2);
    }

    /**
     * A null array gives null; a non-null array must hold at least one element.
     */
    private static String firstOrNull(String[] items) {
        return items != null ? items[0] : null;
    }

    /**
     * Returns the position of the first exact, case-sensitive match, or -1 when the array is null
     * or holds no match. item must not be null.
     */
    private static int indexOf(String item, String[] items) {
        if (items == null) {
            return -1;
        } else {
            int count = -1;

            for (String candidate : items) {
                ++count;
                if (item.equals(candidate)) {
                    return count;
                }
            }

            return -1;
        }
    }

    /**
     * Compares each adapter item with equals and returns -1 when none matches.
     */
    public static int findSpinnerPosition(Spinner spinner, String value) {
        Adapter adapter = spinner.getAdapter();
        int count = adapter.getCount();

        for (int i = 0; i < count; ++i) {
            if (adapter.getItem(i).equals(value)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Only these two keys are multi-valued; every other option key is shown as a single-choice
     * spinner.
     */
    private static boolean needsCheckBoxes(String keyName) {
        return keyName.equals("what_i'm_interested_in_finding") || keyName.equals("languages_spoken");
    }

    /**
     * Always adds a blank first entry, so position 0 means nothing chosen.
     */
    public static void populateSpinner(Context context, Spinner spinner, String[] values, String selection) {
        populateSpinnerWithEmpty(context, spinner, values, true, selection);
    }

    public static void populateSpinnerWithEmpty(Context context, Spinner spinner, String[] values, boolean addEmpty, String selection) {
        ArrayAdapter<String> adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (addEmpty) {
            adapter.add("");
        }
        for (String val : values) {
            adapter.add(val);
        }

        spinner.setAdapter(adapter);
        if (selection != null) {
            // The +1 skips the blank entry. With values ["A","B"] and selection "B", indexOf gives
            // 1 and position 2 is selected. An unknown selection gives -1+1 = 0, the blank.
            spinner.setSelection(indexOf(selection, values) + 1, false);
        }
    }

    /**
     * Position 0 is blank and each option shifts up by one, so option i sits at i+1.
     */
    private static void setMaterialSpinnerItems(MaterialSpinner spinner, String[] values, String selection) {
        String[] spinnerValues = new String[values.length + 1];
        spinnerValues[0] = "";
        int count = 0;
        for (String val : values) {
            spinnerValues[++count] = val;
        }

        spinner.setItems(spinnerValues);
        if (selection != null) {

            // Tries an exact match first and falls back to a case-insensitive scan that stops at
            // the first hit. With options ["Single","Married"] and selection "married", the exact
            // search fails and the scan returns 2. If neither finds it, -1 is passed on.
            int index = indexOf(selection, spinnerValues);
            for (int i = 0; index < 0 && i < spinnerValues.length; ++i) {
                if (selection.equalsIgnoreCase(spinnerValues[i])) {
                    index = i;
                }
            }
            spinner.setSelectedIndex(index);
        }
    }

    /**
     * A null value leaves the spinner as it is; a value not in the adapter passes -1 to
     * setSelection.
     */
    public static void selectSpinnerItem(Spinner spinner, String value) {
        if (value != null) {
            spinner.setSelection(findSpinnerPosition(spinner, value));
        }

    }

    /**
     * Returns key name mapped to its stored values, while dataJson itself is keyed by key id.
     * Empty or null JSON gives an empty map. Any parse or conversion error is logged and leaves
     * the map with whatever entries were added before it.
     */
    private static Map<String, String[]> parseMetadataMap(Cursor metadataCursor, String dataJson) {
        Map<String, String[]> map = new HashMap();

        try {
            if (TextUtils.isEmpty(dataJson)) {
                return map;
            }

            JsonParser parser = new JsonParser();
            JsonObject jsonData = parser.parse(dataJson).getAsJsonObject();

            metadataCursor.moveToFirst();

            do {
                // For example, JSON {"12":["English","French"],"7":"Single"} with a row whose
                // key_id is 12 and key_name languages_spoken maps that name to
                // ["English","French"]. A scalar such as "Single" becomes a one-element array.
                String metadataKey = metadataCursor.getString(metadataCursor.getColumnIndex("key_id"));
                String metadataName = metadataCursor.getString(metadataCursor.getColumnIndex("key_name"));
                if (jsonData.has(metadataKey)) {
                    JsonElement value = jsonData.get(metadataKey);
                    String[] values = new String[value instanceof JsonArray ? ((JsonArray) value).size() : 1];
                    int count;
                    if (value instanceof JsonArray) {
                        count = 0;
                        Iterator iterator = ((JsonArray) value).iterator();

                        while (iterator.hasNext()) {
                            JsonElement item = (JsonElement) iterator.next();
                            // getAsString throws on nested objects or arrays, which ends parsing
                            // through the catch below.
                            values[count] = item.getAsString();
                            ++count;
                        }
                    } else {
                        values[0] = value.getAsString();
                    }

                    // If two rows share a key name, the later row's values replace the earlier
                    // ones.
                    map.put(metadataName, values);
                }
            } while (metadataCursor.moveToNext());
        }
        catch (Exception e)
        {
            AppLog.logInfo(TAG,e.getMessage());
        }

        return map;
    }
}
