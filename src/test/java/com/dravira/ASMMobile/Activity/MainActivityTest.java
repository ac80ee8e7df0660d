/*
 * Drives MainActivity under Robolectric against the backend from AppHarness. The tests cover the
 * first start without a session, the app list for a logged-in site, going offline and reloading,
 * switching site from the popup menu, opening an app's detail, a rejected session and a stopped
 * server. Lists fill asynchronously, so listOf waits until the adapter holds the expected number
 * of apps. rowNames then measures and lays out the list by hand, so row views exist before their
 * texts are read.
 */
package com.dravira.ASMMobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravira.ASMMobile.Activity.Apps.AppsDetailActivity;
import com.dravira.ASMMobile.AppHarness;
import com.dravira.ASMMobile.R;
import com.dravira.ASMMobile.Utils.Common.MySession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppHarness {

    @Test
    public void firstStartOpensLogin() throws Exception {
        // Without logIn no session is stored, so the launcher hands over to the login screen at
        // once and names itself in from_activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MainActivity.class, next.getSerializableExtra("from_activity"));
    }

    @Test
    public void sessionListsSiteApps() throws Exception {
        // logIn from AppHarness stores a session for the member with site AHK before the activity
        // is built.
        logIn(MEMBER_PHONE, "AHK");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // AHK has two apps, and the rows appear in the order asserted below.
        RecyclerView list = listOf(main, 2);
        assertEquals(Arrays.asList("Staff Directory", "Meeting Rooms"), rowNames(list));
        // The right menu button shows the current site; it is also the button that opens the site
        // popup.
        assertEquals("AHK", main.getRightMenuBtn().getText().toString());
        assertEquals(View.VISIBLE, main.getRightMenuBtn().getVisibility());
        TextView tab = main.findViewById(R.id.tv_apps);
        // The Apps tab stays highlighted in the primary colour while the screen is resumed.
        assertEquals(main.getColor(R.color.colorPrimary), tab.getCurrentTextColor());
        // Nothing is started, so a valid session keeps the user on this screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        // onPause gives the highlight back
        controller.pause();
        assertEquals(main.getColor(R.color.secondary_text), tab.getCurrentTextColor());
    }

    @Test
    public void offlineShowsReloadPanelUntilReloadedOnline() throws Exception {
        logIn(MEMBER_PHONE, "AHK");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored; a null active network makes the
        // screen treat the device as offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View panel = main.findViewById(R.id.rl_no_item);
        View list = main.findViewById(R.id.rc_app_list);
        // These checks run right after setup without waiting, because offline no request is made
        // before the panel and toast appear.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(app.getString(R.string.notice_no_network), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Reload after going back online fetches again; listOf waits for the two apps before
        // visibility is checked.
        main.findViewById(R.id.btn_reload).performClick();
        listOf(main, 2);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void siteFromPopupIsStoredAndListed() throws Exception {
        logIn(MEMBER_PHONE, "AHK");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        listOf(main, 2);
        main.getRightMenuBtn().performClick();
        // The popup's content view is the list of sites; ASZ is found by its text, not by a fixed
        // position.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        int asz = 0;
        while (!"ASZ".equals(menu.getAdapter().getItem(asz).toString())) {
            asz++;
        }
        menu.performItemClick(null, asz, 0);
        // Picking ASZ stores it in MySession, relabels the button and reloads the list, which then
        // holds three apps.
        RecyclerView list = listOf(main, 3);
        assertEquals("ASZ", new MySession(app).getKeyMySite());
        assertEquals("ASZ", main.getRightMenuBtn().getText().toString());
        assertEquals(Arrays.asList("Shuttle Bus", "Canteen Menu", "Visitor Pass"), rowNames(list));
    }

    @Test
    public void rowOpensItsDetail() throws Exception {
        logIn(MEMBER_PHONE, "AHK");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = listOf(main, 2);
        rowNames(list);
        // Child 1 is the second row, Meeting Rooms; rowNames ran first so the child views exist.
        list.getChildAt(1).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AppsDetailActivity.class.getName(), next.getComponent().getClassName());
        // across processes the extra travels parcelled
        Parcel parcel = Parcel.obtain();
        next.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The detail screen is built from this copy, not from the original intent, so only what
        // survives parcelling reaches it.
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        View detail = Robolectric.buildActivity(AppsDetailActivity.class, received).setup().get()
                .getWindow().getDecorView();
        assertEquals("Meeting Rooms", text(detail, R.id.tv_detail_name));
        assertEquals("com.example.meetingrooms", text(detail, R.id.tv_detail_package));
        assertEquals("https://apps.example/download/meetingrooms-1.4.2.apk", text(detail, R.id.tv_detail_download));
    }

    @Test
    public void staleSessionSendsToLogin() throws Exception {
        logIn(MEMBER_PHONE, "AHK");
        final MySession session = new MySession(app);
        // A session value the backend does not accept; the app should clear it, return to login
        // with a cleared task and show the expired notice.
        session.setKeySession("stale");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An emptied stored session is the sign that the rejection has been handled.
        waitUntil(() -> session.getKeySession().isEmpty());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MainActivity.class, next.getSerializableExtra("from_activity"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertEquals(app.getString(R.string.notice_session_expired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownIsNoticed() throws Exception {
        logIn(MEMBER_PHONE, "AHK");
        // With the server stopped, requests fail to connect. The screen shows the server error
        // toast, and the offline panel stays hidden because the network itself is up.
        server.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> main.getString(R.string.notice_server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, main.findViewById(R.id.rl_no_item).getVisibility());
    }

    /** The list once the adapter holds count apps. */
    private RecyclerView listOf(MainActivity main, int count) throws Exception {
        final RecyclerView list = main.findViewById(R.id.rc_app_list);
        // The adapter is read on each check, so a list filled by a late response is still seen;
        // the count must match exactly.
        waitUntil(() -> list.getAdapter().getItemCount() == count);
        return list;
    }

    /** Lays the list out and reads the rows' app names. */
    private static List<String> rowNames(RecyclerView list) {
        // The list only has children for rows that fit in these 480 by 800 pixels; the lists
        // tested here have at most three rows.
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child is a row view holding a tv_app_name text.
            names.add(text(list.getChildAt(i), R.id.tv_app_name));
        }
        return names;
    }

    private static String text(View parent, int id) {
        // The view under parent with this id must be a TextView for the cast to succeed.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
