/*
 * Shows one native app's details. It reads the NativeAppObject passed as a Parcelable extra, puts
 * the app's name in the header with a back button, and fills the five text fields from the
 * object's getters.
 */
package com.dravira.ASMMobile.Activity.Apps;

import android.os.Bundle;
import android.widget.TextView;

import com.dravira.ASMMobile.Activity.BaseActivity;
import com.dravira.ASMMobile.Model.NativeAppObject;
import com.dravira.ASMMobile.R;

/**
 * Details of the native app handed in as extra APP_ITEM.
 */
public class AppsDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_detail);
        // The extra is rebuilt through NativeAppObject.CREATOR, so the fields come back in the
        // order writeToParcel wrote them.
        NativeAppObject app = getIntent().getParcelableExtra("APP_ITEM");
        setHeader(app.getAppName(), true, null);
        ((TextView) findViewById(R.id.tv_detail_name)).setText(app.getAppName());
        ((TextView) findViewById(R.id.tv_detail_version)).setText(app.getVersion());
        ((TextView) findViewById(R.id.tv_detail_package)).setText(app.getPackageName());
        ((TextView) findViewById(R.id.tv_detail_description)).setText(app.getDescription());
        ((TextView) findViewById(R.id.tv_detail_download)).setText(app.getDownloadUrl());
    }
}
