package com.bravario.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.util.AppHelper;

/**
 * An activity that renders HTML text from a raw resource.
 */
public class TextBlobActivity extends BaseActivity {

	/**
	 * Log tag
	 */
	public static final String TAG = "SAM" + TextBlobActivity.class.getSimpleName();

	/**
	 * Does this page represent the about page
	 */
	protected boolean isAboutPage = false;

	protected TextView contentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent launcher = getIntent();
		// "resId" is required. Without it there is nothing to render.
		if (launcher == null || !launcher.hasExtra("resId")) {
			finish();
			return;
		}
		
		setContentView(R.layout.sam_textblob_activity_layout);
		if (launcher.hasExtra("ABTitle")) {
			// "ABTitle" carries a string resource id. The default 0 is never used because the
			// extra is checked first.
			getSupportActionBar().setTitle(launcher.getIntExtra("ABTitle", 0));
		}
		
		contentView = (TextView)findViewById(R.id.sam_tb_text);
		int id = launcher.getIntExtra("resId", 0);
		
		// Only the raw "about" resource marks the page as the about page.
		if (id == R.raw.about) {
			// This is the about page
			isAboutPage = true;
		}
		String text = AppHelper.readRawResource(this, id);
		// The raw resource is parsed as HTML, so plain text loses its line breaks.
		contentView.setText(Html.fromHtml(text));
	}
}
