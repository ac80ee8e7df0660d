/*
 * Shows the list of native apps for one site and lets the user switch sites or open an app's
 * details. BaseFragment.onCreateView calls initView first, which builds the list and fills a popup
 * menu from the session's site keys. It also labels the host activity's right menu button with the
 * stored site and starts the first fetch. initAction then wires up the button, the popup and list
 * clicks. Every fetch reads the site from the button's text, so that label chooses which site is
 * requested, and each parsed response replaces all adapter items.
 */
package com.dravira.ASMMobile.Fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dravira.ASMMobile.Activity.Apps.AppsDetailActivity;
import com.dravira.ASMMobile.Activity.MainActivity;
import com.dravira.ASMMobile.Adapter.NativeAppsAdapter;
import com.dravira.ASMMobile.Model.NativeAppObject;
import com.dravira.ASMMobile.R;
import com.dravira.ASMMobile.Utils.Common.CommonMethod;
import com.dravira.ASMMobile.Utils.Common.DeviceInfo;
import com.dravira.ASMMobile.Utils.Common.MySession;
import com.dravira.ASMMobile.Utils.HttpRequest.VolleySingleton;
import com.dravira.ASMMobile.Utils.RecyclerUtils.DividerItemDecoration;
import com.google.gson.Gson;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsFragment extends BaseFragment {

    /**
     * Anchored to the activity's right menu button; its items are only the site keys read from the
     * session.
     */
    private PopupMenu popup;
    private Button btn_menu_right;
    private View convertView;
    private Context context;
    private MainActivity mainActivity;
    private RecyclerView rc_apps;
    private NativeAppsAdapter appsAdapter;
    private RelativeLayout rl_no_item;
    private Button btn_reload;

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected View initView(LayoutInflater inflater) {
        context = getContext();
        // The cast throws ClassCastException if the fragment is attached to any other activity,
        // and later code relies on MainActivity's methods.
        mainActivity = (MainActivity) getActivity();
        // Inflated with no parent; onCreateView returns it to the framework, which attaches it.
        convertView = inflater.inflate(R.layout.fragment_apps, null);
        rc_apps = convertView.findViewById(R.id.rc_app_list);
        rc_apps.setLayoutManager(new LinearLayoutManager(context));
        rc_apps.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));

        rl_no_item = convertView.findViewById(R.id.rl_no_item);
        btn_reload = convertView.findViewById(R.id.btn_reload);
        // The reload button runs the same fetch as choosing a site, so it retries after going
        // online.
        btn_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetNativeAppListBySite();
            }
        });
        // This button lives in MainActivity, not in this layout; it is made visible here and its
        // text doubles as the current site.
        btn_menu_right = mainActivity.getRightMenuBtn();
        btn_menu_right.setVisibility(View.VISIBLE);
        // The popup must exist before initAction runs, because initAction attaches its click
        // listener.
        popup = new PopupMenu(mainActivity, btn_menu_right);
        addMenuItem(popup.getMenu());

        // The stored site is put on the label before the first fetch, since the request body takes
        // the site from the button text.
        btn_menu_right.setText(new MySession(context).getKeyMySite());
        // The adapter starts with no items; resetItems fills it once a response is parsed.
        appsAdapter = new NativeAppsAdapter(context, null);
        rc_apps.setAdapter(appsAdapter);
        GetNativeAppListBySite();
        return convertView;
    }

    /**
     * Adds one menu entry per site key, in session order; a null or empty array leaves the menu
     * empty, and duplicate keys show twice.
     */
    private void addMenuItem(Menu popupMenu) {
        MySession mSession = new MySession(context);
        String[] keySites = mSession.getKeySites();
        if (keySites != null && keySites.length > 0) {
            for (String keySite : keySites) {
                popupMenu.add(keySite);
            }
        }
    }

    @Override
    protected void initAction() {
        btn_menu_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.show();
            }
        });
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The title is trimmed before use, so choosing " siteA " shows, stores and
                // requests "siteA"; saving it lets the next initView restore the same site.
                String menuItemString = item.getTitle().toString().trim();
                btn_menu_right.setText(menuItemString);
                new MySession(context).setKeyMySite(menuItemString);
                GetNativeAppListBySite();
                return true;
            }
        });
        appsAdapter.setOnItemClickListener(new NativeAppsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent detail = new Intent(mainActivity, AppsDetailActivity.class);
                // The detail screen receives the tapped adapter item under the key APP_ITEM.
                detail.putExtra("APP_ITEM", appsAdapter.getItem(position));
                startActivity(detail);
            }
        });
    }

    private void GetNativeAppListBySite() {
        // When the check returns false, the empty view with the reload button replaces the list
        // and nothing is requested.
        if (CommonMethod.isOnlineWithNotice(context)) {
            rl_no_item.setVisibility(View.GONE);
            rc_apps.setVisibility(View.VISIBLE);
            String url = VolleySingleton.getAbsoluteUrl("GetNativeAppListForAndroid");
            String session = new MySession(context).getKeySession();
            // When ifNeedToLogin returns true, no request is sent and the list keeps its previous
            // items.
            boolean isLoginErr = mainActivity.ifNeedToLogin(session, MainActivity.class, context);
            if (!isLoginErr) {
                JSONObject jsonObject = new JSONObject();
                DeviceInfo deviceInfo = new DeviceInfo(context);
                String deviceId = deviceInfo.getIMEI();
                String typeName = deviceInfo.getDeviceType();
                try {
                    jsonObject.put("session", session);
                    jsonObject.put("site", btn_menu_right.getText());
                    jsonObject.put("deviceID", deviceId);
                    jsonObject.put("idType", typeName);
                    // If any put throws, the exception is only printed and the request is still
                    // sent with the fields already added.
                    jsonObject.put("service", "baidu");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // With a non-null body, Volley's JsonObjectRequest sends a POST whose body is this
                // JSON object.
                JsonObjectRequest jsonRequest = new JsonObjectRequest
                        (url, jsonObject, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response != null) {
                                    try {
                                        // The raw response goes through session error handling
                                        // before it is parsed.
                                        CommonMethod.handleSessionError(context, response.toString());
                                        // The result field is turned into a string and parsed by
                                        // Gson as an array; a missing field or bad JSON lands in a
                                        // catch and leaves the old items shown.
                                        String GetNativeAppListForAndroidResult = response.get("GetNativeAppListForAndroidResult").toString();
                                        Gson gson = new Gson();
                                        NativeAppObject[] appObjects = gson.fromJson(GetNativeAppListForAndroidResult, NativeAppObject[].class);
                                        appsAdapter.resetItems(Arrays.asList(appObjects));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On any Volley error a generic server-error notice is shown and
                                // the list is left unchanged.
                                CommonMethod.handleServerError(context, context.getString(R.string.notice_server_error));
                            }
                        });
                // Queued on the shared Volley queue; its callbacks come back on the main thread,
                // so they may touch views directly.
                VolleySingleton.getInstance(context).addToRequestQueue(jsonRequest);
            }
        } else {
            rl_no_item.setVisibility(View.VISIBLE);
            rc_apps.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Highlights the Apps tab in the host activity's bottom bar while this fragment is
        // resumed; onPause sets it back before calling super.
        ImageView tab_apps = mainActivity.findViewById(R.id.tab_apps);
        tab_apps.setImageResource(R.drawable.tab_apps_pressed);
        TextView tv_apps = mainActivity.findViewById(R.id.tv_apps);
        tv_apps.setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public void onPause() {
        ImageView tab_apps = mainActivity.findViewById(R.id.tab_apps);
        tab_apps.setImageResource(R.drawable.tab_apps);
        TextView tv_apps = mainActivity.findViewById(R.id.tv_apps);
        tv_apps.setTextColor(getResources().getColor(R.color.secondary_text));
        super.onPause();
    }
}
