/*
 * Explains that permissions are needed and, when turn_on_tv is tapped, closes itself and opens the
 * system app-details settings page for this package.
 */
package com.bravario.android.data.model.permission;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.bravario.android.R;

public class NeedMarshMallowPermissionActivity extends AppCompatActivity {

    TextView main_heading_tv,main_sub_heading_tv,turn_on_tv;
    private int REQUEST_PERMISSION_SETTING_CODE = 415;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marsh_mallow_alart);

        initView();
    }

    private void initView() {
         main_heading_tv = (TextView)findViewById( R.id.main_heading_tv );
         main_sub_heading_tv = (TextView)findViewById( R.id.main_sub_heading_tv );
         turn_on_tv = (TextView)findViewById( R.id.turn_on_tv );
        turn_on_tv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing first means that leaving the settings page returns to the previous
                // screen rather than to this one.
                finish();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Builds a "package:" URI holding this app's package name, which the app-details
                // settings action uses to pick which app to show.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, REQUEST_PERMISSION_SETTING_CODE);
            }
        } );
    }


}
