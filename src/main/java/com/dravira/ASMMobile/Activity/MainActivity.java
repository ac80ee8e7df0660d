package com.dravira.ASMMobile.Activity;

import android.os.Bundle;

import com.dravira.ASMMobile.Fragment.AppsFragment;
import com.dravira.ASMMobile.R;

/**
 * The launcher: the Apps tab, which sends a user without a session to the login screen.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setHeader(getString(R.string.tab_apps));
        // On a recreate the fragment manager restores the Apps fragment itself, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_main_content, new AppsFragment())
                    .commit();
        }
    }
}
