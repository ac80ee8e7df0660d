package com.dravira.ASMMobile.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dravira.ASMMobile.R;

/**
 * Screens with the app's header: a custom action-bar view with the title, a back button and the
 * right-hand buttons a screen asks for.
 */
public class BaseActivity extends AppCompatActivity {
    private TextView tv_head_title;
    private Button btn_head_back;
    private ImageButton btn_head_right;
    private ImageButton btn_head_right1;
    private Button btn_head_menu_right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom header replaces the action bar's own title. Subclasses must call
        // super.onCreate before setHeader or the getters, because the fields are set only here.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.component_title);
        View header = actionBar.getCustomView();
        tv_head_title = header.findViewById(R.id.tv_head_title);
        btn_head_back = header.findViewById(R.id.btn_head_back);
        btn_head_right = header.findViewById(R.id.btn_head_right);
        btn_head_right1 = header.findViewById(R.id.btn_head_right1);
        btn_head_menu_right = header.findViewById(R.id.btn_head_menu_right);
    }

    public void setHeader(String title) {
        tv_head_title.setText(title);
    }

    /**
     * With showBack, the back button shows and runs onBack; a null onBack finishes the screen.
     */
    public void setHeader(String title, boolean showBack, View.OnClickListener onBack) {
        setHeader(title);
        btn_head_back.setVisibility(showBack ? View.VISIBLE : View.GONE);
        // The listener is set even when the button is hidden.
        btn_head_back.setOnClickListener(onBack != null ? onBack : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The rightmost image button, shown once a screen asks for it.
     */
    public ImageButton getRightImgBtn() {
        btn_head_right.setVisibility(View.VISIBLE);
        return btn_head_right;
    }

    /**
     * The image button left of getRightImgBtn(), shown once a screen asks for it.
     */
    public ImageButton getRightImgBtn1() {
        btn_head_right1.setVisibility(View.VISIBLE);
        return btn_head_right1;
    }

    /**
     * The text button on the right; hidden until the screen shows it.
     */
    public Button getRightMenuBtn() {
        return btn_head_menu_right;
    }

    /**
     * Hides the header; pages call this from their JavaScript thread.
     */
    public void hideNavigationBar() {
        // Action-bar changes must run on the UI thread, and callers may be on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportActionBar().hide();
            }
        });
    }

    public void showNavigationBar() {
        // Posted to the UI thread for the same reason as hideNavigationBar.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportActionBar().show();
            }
        });
    }

    /**
     * With no session, opens the login screen, which opens fromClass after the login, and returns
     * true; else false.
     */
    public boolean ifNeedToLogin(String session, Class<?> fromClass, Context context) {
        // A null session and an empty one both count as none.
        if (!TextUtils.isEmpty(session)) {
            return false;
        }
        Intent login = new Intent(context, LoginActivity.class);
        // A Class is Serializable, so it can travel as an extra; the login screen reads it under
        // from_activity.
        login.putExtra("from_activity", fromClass);
        context.startActivity(login);
        return true;
    }
}
