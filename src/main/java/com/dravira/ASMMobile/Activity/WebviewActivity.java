/*
 * Opens one web page in a WebView from a launch intent or deep link. It builds the final URL with
 * screen size, device id, nonce, language, an optional session key and a keyed tag, and exposes
 * this activity to page script as AndroidBridge. A beacon scan asked for by the page first checks
 * Bluetooth and location permission, then binds the AltBeacon service and starts a countdown.
 * While the countdown runs, ranged beacons are collected, and at the end the nearest ones are sent
 * to the page's getBeaconFromNative function as a JSON string. A denied permission, a Bluetooth
 * dialog left with its continue button, or a failed availability check sends that function an
 * empty list instead. Page downloads, long-pressed images and file inputs go to a download service
 * or the system picker, and onDestroy unbinds beacons, clears cookies and destroys the WebView.
 */
package com.dravira.ASMMobile.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dravira.ASMMobile.BuildConfig;
import com.dravira.ASMMobile.DownloadUtils.DownloadService;
import com.dravira.ASMMobile.Model.BeaconObject;
import com.dravira.ASMMobile.R;
import com.dravira.ASMMobile.Utils.Common.CacheManager;
import com.dravira.ASMMobile.Utils.Common.CommonMethod;
import com.dravira.ASMMobile.Utils.Common.DeviceInfo;
import com.dravira.ASMMobile.Utils.Common.MySession;
import com.dravira.ASMMobile.Utils.CustomizeLanguage.CustomLanguage;
import com.dravira.ASMMobile.Utils.DownloadHelper.DownloadStateReceiver;
import com.dravira.ASMMobile.Utils.HttpRequest.VolleySingleton;
import com.coder.zzq.smartshow.dialog.ClickListDialog;
import com.coder.zzq.smartshow.dialog.DialogBtnClickListener;
import com.coder.zzq.smartshow.dialog.EnsureDialog;
import com.coder.zzq.smartshow.dialog.InputTextDialog;
import com.coder.zzq.smartshow.dialog.LoadingDialog;
import com.coder.zzq.smartshow.dialog.NotificationDialog;
import com.coder.zzq.smartshow.dialog.SmartDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

public class WebviewActivity extends BaseActivity implements BeaconConsumer {

    /*
     * Common
     * */
    private Context context;
    /**
     * Built again in onRequestPermissionsResult each time location permission is refused.
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * Set by triggerBeaconWithPara from the page's argument and parsed into myRegion there.
     */
    private String UUID;
    private WebView webview;
    private String title;
    private WebSettings settings;
    /**
     * Filled by the range notifier on every ranging cycle while BEACON_STOP is false, so one
     * beacon can appear many times in a single scan. The timer's onFinish removes repeats, sorts
     * and trims the list. The list is cleared when a scan starts and again after its results are
     * read.
     */
    private final ArrayList<Beacon> beaconObjects = new ArrayList<>();
    /**
     * Sets the length of one scan. It is built in onCreate from the session's detect duration,
     * started by LoadWithBeacon, and its onFinish sends the results to the page.
     */
    private CountDownTimer jsCountDownTimer;
    /**
     * Pending callback from the legacy openFileChooser entry points. onActivityResult answers it
     * with a single Uri or null and then clears it.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback from onShowFileChooser, which takes an array of Uris.
     * onActivityResultAboveL answers it and then clears it.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Request code that routes the picker's result in onActivityResult to whichever upload
     * callback is pending.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;

    /* Beacon Function*/
    private static final String BEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    /**
     * Application-wide AltBeacon manager. onCreate adds a parser built from BEACON_LAYOUT, and
     * onDestroy removes the notifiers and unbinds.
     */
    private BeaconManager beaconManager;
    private Region myRegion;
    /**
     * Upper bound on how many of the nearest beacons are returned to the page. Zero or a negative
     * value sends an empty list, because the copy loop only adds while count < MaxBeacon.
     */
    private int MaxBeacon;
    private AlertDialog alertDialog;
    /**
     * Static, so one value is shared by every instance of this activity. It holds the last
     * combined result of the Bluetooth and permission checks.
     */
    private static boolean BEACON_PERMISSION_OK = false;
    /**
     * Set true in the timer's onFinish so late range callbacks stop adding beacons, and set false
     * again by LoadWithBeacon when a new scan starts.
     */
    private static boolean BEACON_STOP = false;
    /**
     * Request code passed to requestPermissions, matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Request code for the system settings screen opened from the Bluetooth dialog. Its return
     * reruns checkAndLoad.
     */
    protected static final int BlUETOOTH_REQUEST = 123;
    /**
     * Identify the launching web app to DownloadService and to the session's beacon-notice opt-out
     * list. onCreate falls back to the defaults below when the intent lacks them.
     */
    private String webAppName, webAppID;
    private static final String DEFAULT_WEB_APP_ID = "000000";
    private static final String DEFAULT_WEB_APP_NAME = "Others";

    /* View Component*/
    private ImageButton btn_right, btn_right1;

    /* Download*/
    protected DownloadStateReceiver downloadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        context = this;

        btn_right = getRightImgBtn();
        btn_right.setImageResource(R.drawable.btn_close);
        btn_right.setScaleType(ImageView.ScaleType.FIT_CENTER);
        btn_right1 = getRightImgBtn1();
        btn_right1.setImageResource(R.drawable.btn_refresh);
        btn_right1.setScaleType(ImageView.ScaleType.FIT_CENTER);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        webAppID = intent.getStringExtra("webAppID");
        // A missing or empty id becomes DEFAULT_WEB_APP_ID. The app name is taken from the title
        // extra, so an untitled launch is filed under DEFAULT_WEB_APP_NAME.
        webAppID = TextUtils.isEmpty(webAppID) ? DEFAULT_WEB_APP_ID : webAppID;
        webAppName = TextUtils.isEmpty(title) ? DEFAULT_WEB_APP_NAME : title;
        setHeader(title, true, null);

        webview = findViewById(R.id.wv_webview);
        settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Page script reaches the @JavascriptInterface methods of this activity through this name,
        // for example AndroidBridge.triggerBeaconWithPara(uuid, 3) or
        // AndroidBridge.closeWebView().
        webview.addJavascriptInterface(this, "AndroidBridge");  //for JS interface

        //settings for caching
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // The cache directory comes from CacheManager. The limit set below is 20 * 1024 * 1024 =
        // 20971520 bytes.
        String appCachePath = CacheManager.getInstance().getWebViewCachePath(context);
        settings.setAppCachePath(appCachePath);
        settings.setAppCacheMaxSize(20 * 1024 * 1024); //20 Mb
        settings.setAppCacheEnabled(true);

        //disable access local file function to avoid allow cross-domain attack
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        String product = Build.PRODUCT;
        List<String> specialLayoutDeviceArr = Arrays.asList("starqltesq", "star2qltesq", "starqlteue", "star2qlteue");
        // Hardware layers are used on KitKat and newer, except on the product codes listed above.
        // Those devices, and any release older than KitKat, use software rendering instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !specialLayoutDeviceArr.contains(product)) {
            webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(false);
        }

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                //check protocal
                if (url.startsWith("file://")) {
                    //disbale java script for security
                    settings.setJavaScriptEnabled(false);
                } else {
                    //enable if vaild url
                    settings.setJavaScriptEnabled(true);
                }
                super.onPageStarted(view, url, favicon);
            }


            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                String message = getString(R.string.ssl_error);

                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = getString(R.string.ssl_untrusted);
                        break;
                    case SslError.SSL_EXPIRED:
                        message = getString(R.string.ssl_expired);
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = getString(R.string.ssl_mismatch);
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = getString(R.string.ssl_invalid);
                        break;
                }
                // only test builds, whose servers have their own certificates, may continue past the error
                if (BuildConfig.TEST) {
                    // The notice is appended to whichever message the switch chose before the
                    // continue button is added.
                    message += " " + getString(R.string.ssl_notice);
                    builder.setPositiveButton(getString(R.string.btn_continue), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    });
                }

                builder.setTitle(getString(R.string.ssl_error_title));
                builder.setMessage(message);
                builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final androidx.appcompat.app.AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
                if (BuildConfig.TEST) {
                    final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                    View domainLayout = LayoutInflater.from(builder.getContext()).inflate(R.layout.fragment_domain_dialog, null, false);
                    final EditText et_domain_name = domainLayout.findViewById(R.id.et_domain_name);
                    final EditText et_domain_pass = domainLayout.findViewById(R.id.et_domain_pass);

                    String message = "please input domain account";

                    builder.setMessage(message);
                    builder.setView(domainLayout);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String username = et_domain_name.getText().toString();
                            String password = et_domain_pass.getText().toString();
                            // The field text is passed exactly as typed, empty strings included.
                            handler.proceed(username, password);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    final androidx.appcompat.app.AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    LoadError();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (url.toLowerCase().contains("login")) {
                    // The link is passed in place of the intent's data, so LoadWebContent parses
                    // it through its link branch, and the url extra is only used when no link is
                    // given.
                    LoadWebContent(Uri.parse(url));
                } else {
                    webview.loadUrl(url);
                }
                return true;
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (url.toLowerCase().contains("login")) {
                    LoadWebContent(Uri.parse(url));
                } else {
                    webview.loadUrl(url);
                }
                return true;
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {

            // legacy file chooser entry points
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture){
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress != 100) {
                    onShowLargeLoading();
                } else {
                    onHideLargeLoading();
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new NotificationDialog()
                        .message(message)
                        .confirmBtn(getString(R.string.btn_ok), new DialogBtnClickListener() {
                            @Override
                            public void onBtnClick(SmartDialog dialog, int which, Object value) {
                                dialog.dismiss();
                                result.confirm();
                            }
                        })
                        .cancelable(false)
                        .cancelableOnTouchOutside(false)
                        .showInActivity(WebviewActivity.this);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new EnsureDialog()
                        .message(message)
                        .confirmBtn(getString(R.string.btn_confirm), new DialogBtnClickListener() {
                            @Override
                            public void onBtnClick(SmartDialog dialog, int which, Object value) {
                                dialog.dismiss();
                                result.confirm();
                            }
                        })
                        .cancelBtn(getString(R.string.btn_cancel), new DialogBtnClickListener() {
                            @Override
                            public void onBtnClick(SmartDialog dialog, int which, Object value) {
                                dialog.dismiss();
                                result.cancel();
                            }
                        })
                        .cancelableOnTouchOutside(false)
                        .showInActivity(WebviewActivity.this);
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                new InputTextDialog()
                        .title(message)
                        .hint(defaultValue)
                        .clearInputPerShow(true)
                        .cancelableOnTouchOutside(false)
                        .confirmBtn(getString(R.string.btn_confirm), new DialogBtnClickListener() {
                            @Override
                            public void onBtnClick(SmartDialog dialog, int which, Object value) {
                                dialog.dismiss();
                                result.confirm(value.toString());
                            }
                        })
                        .cancelBtn(getString(R.string.btn_cancel), new DialogBtnClickListener() {
                            @Override
                            public void onBtnClick(SmartDialog dialog, int which, Object value) {
                                dialog.dismiss();
                                result.cancel();
                            }
                        }).showInActivity(WebviewActivity.this);
                return true;
            }
        });

        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String sourcePath = BuildConfig.TEST ? url.replace("https://", "http://") : url;
                // When the server sends no mime type, it is guessed from the URL. The type must
                // come out non-null, because contains is called on it below.
                String mimeType = TextUtils.isEmpty(mimetype) ? CommonMethod.getMimeType(sourcePath) : mimetype;
                // guessFileName takes the name from the Content-Disposition header when it has one
                // and otherwise from the URL.
                String filename = URLUtil.guessFileName(sourcePath, contentDisposition, mimeType);
                // Any mime type containing image goes to the image directory, and every other type
                // goes to the general download directory. Both paths are placed under the web
                // app's name.
                String destinationPath = mimeType.contains("image") ? CommonMethod.getSDCardImageDir(filename, webAppName) : CommonMethod.getSDCardDir(context, filename, webAppName);

                Intent downloadIntent = new Intent(context, DownloadService.class);
                downloadIntent.putExtra("sourcePath", sourcePath);
                downloadIntent.putExtra("destinationPath", destinationPath);
                downloadIntent.putExtra("filename", filename);
                downloadIntent.putExtra("appID", webAppID);
                downloadIntent.putExtra("appName", webAppName);
                downloadIntent.putExtra("userAgent", userAgent);
                downloadIntent.putExtra("isImage", mimeType.contains("image"));
                context.startService(downloadIntent);
            }
        });

        webview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView webView = (WebView) v;
                WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                if (hitTestResult == null) return false;
                int type = hitTestResult.getType();
                if (type == WebView.HitTestResult.UNKNOWN_TYPE) return false;

                if (WebView.HitTestResult.IMAGE_TYPE == type) {
                    // For IMAGE_TYPE hits, getExtra holds the image's URL.
                    String downloadImgUrl = hitTestResult.getExtra();
                    onShowEnhancementListDialog(downloadImgUrl);
                }
                return true;
            }
        });

        btn_right1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.reload();
            }
        });

        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        beaconManager = BeaconManager.getInstanceForApplication(context);
        // Adds a parser built from BEACON_LAYOUT to the manager's parser list. Beacons are only
        // reported for layouts this list knows.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BEACON_LAYOUT));
        Beacon.setHardwareEqualityEnforced(true);   // also compare beacons by hardware address

        // The duration is read in seconds and turned into milliseconds. A value of 5 gives a 5 *
        // 1000 = 5000 ms countdown that ticks once a second, with onTick doing nothing.
        int sec = new MySession(context).getBeaconDetectDuration();
        jsCountDownTimer = new CountDownTimer(sec * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                BEACON_STOP = true;
                jsCountDownTimer.cancel();
                if (beaconManager != null) {
                    //if beacon is not empty
                    if (beaconObjects.size() > 0) {
                        final ArrayList<BeaconObject> list = new ArrayList<>();
                        //remove duplicate entry
                        HashSet<Beacon> set = new HashSet<>();
                        set.addAll(beaconObjects);
                        beaconObjects.clear();
                        beaconObjects.addAll(set);

                        //sort from nearest to furthest
                        Collections.sort(beaconObjects, new Comparator<Beacon>() {
                            @Override
                            public int compare(Beacon o1, Beacon o2) {
                                return Double.compare(o1.getDistance(), o2.getDistance());
                            }
                        });

                        //transfer to array and response to h5
                        int count = 0;
                        // Copies at most MaxBeacon entries from the sorted list, as their first
                        // three identifiers in string form. With five beacons and MaxBeacon 3, the
                        // three nearest are sent.
                        for (Beacon beacon : beaconObjects) {
                            if (count < MaxBeacon) {
                                BeaconObject beaconObject = new BeaconObject(beacon.getId1().toString(), beacon.getId2().toString(), beacon.getId3().toString());
                                list.add(beaconObject);
                                count++;
                            }
                        }
                        beaconObjects.clear();

                        //return beacon to html
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The JSON is placed between single quotes, so the page
                                    // receives a string that it must parse itself. Page-side
                                    // JSON.parse must accept the array produced by Gson here.
                                    webview.loadUrl("javascript:getBeaconFromNative('" + new Gson().toJson(list) + "');");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // With nothing collected, the page still gets a call carrying '[]', so a
                        // scan that saw no beacons also ends with a callback.
                        webview.post(new Runnable() {
                            @Override
                            public void run() {
                                webview.loadUrl("javascript:getBeaconFromNative('" + new Gson().toJson(new ArrayList<BeaconObject>()) + "');");
                            }
                        });
                    }
                }
            }
        };

        // Runs last, after the WebView clients and the timer exist, because LoadWebContent may
        // load a page at once or finish the activity.
        LoadWebContent(null);
    }

    /**
     * Called once the beacon service is bound
     */
    @Override
    public void onBeaconServiceConnect() {
        // Runs after each bind completes. The notifier adds every non-empty report to
        // beaconObjects while BEACON_STOP is false, so only sightings inside the timer window
        // count.
        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                if (!BEACON_STOP && beacons.size() > 0) {
                    beaconObjects.addAll(beacons);
                }
            }
        });

        try {
            // Every identifier in this region is null, so it matches any beacon the parser
            // recognizes, whatever its UUID.
            beaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns an action type and raw URL into the page to load. register opens the device
     * registration page in another app, and asmwebapp either fills in a full URL or asks the
     * server for the app's URL. message builds the inbox page, openurl fills in placeholders only
     * for URLs on the site's host, and openasd only fills them in. Whatever ends up in url2 loads
     * only if it is an http or https URL, so unknown types and the server-lookup path leave url2
     * empty.
     */
    public void showWeb(String apptype, String appurl, String sitecode, String nonce, String Session, String SecureCode) {
        DeviceInfo deviceInfo = new DeviceInfo(context);
        String deviceID = deviceInfo.getIMEI();
        String IDType = deviceInfo.getDeviceType();
        String site = getSite(sitecode);
        String url = appurl.trim().replaceAll("\n", "").replaceAll(" ", "");
        String url2 = "";
        if (apptype.equals("register")) {
            // This opens in another app through ACTION_VIEW and leaves url2 empty, so nothing
            // loads in this WebView.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + site + "/ASMAppStore/phone/RegisterDevice.aspx?DeviceID=" + deviceID + "&IDType=" + IDType + "&OS=Android&DeviceName=" + Build.MODEL)));
        } else if (apptype.equals("asmwebapp")) {
            if (URLUtil.isValidUrl(url)) {
                if (url.contains("?")) {
                    url += "&Source=asmobile&Width={Width}&Height={Height}&DeviceID={DeviceID}&IDType={IDType}&nonce={nonce}&tag={tag}";
                } else {
                    url += "?Source=asmobile&Width={Width}&Height={Height}&DeviceID={DeviceID}&IDType={IDType}&nonce={nonce}&tag={tag}";
                }
                url2 = formatUrl(url, deviceID, IDType, nonce, SecureCode);
            } else {
                //may be appID with Para
                List<String> split = Uri.parse(url).getPathSegments();
                String appId = split.get(1);
                String lastSegment = Uri.parse(url).getLastPathSegment();
                String para = appId.equals(lastSegment) ? "" : lastSegment;
                // The callback runs later on Volley's main-thread delivery, after showWeb has
                // returned. It loads the formatted URL directly, without the isNetworkUrl check
                // below.
                getappurl(appId, para, Session, new VolleyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        String formattedUrl = formatUrl(result, deviceID, IDType, nonce, SecureCode);
                        webview.loadUrl(formattedUrl);
                    }
                });
            }
        } else if (apptype.equals("message")) {
            // Test builds use http here. The raw url value becomes the appid query parameter, for
            // example appid=A1, and is not part of the path.
            String protocol = BuildConfig.TEST ? "http" : "https";
            String allparts = "?Source=asmobile&Width={Width}&Height={Height}&DeviceID={DeviceID}&IDType={IDType}&nonce={nonce}&appid=";
            String fullurl = protocol + "://" + site + "/asmobileinbox/phone/inbox.aspx" + allparts + url + "&tag={tag}";
            url2 = formatUrl(fullurl, deviceID, IDType, nonce, SecureCode);
        } else if (apptype.equals("openurl") && !site.equalsIgnoreCase(Uri.parse(url).getHost())) {
            // a page of another host opens as given, without the device id, tag or session key
            url2 = url;
        } else if (apptype.equals("openurl")) {
            // Placeholders are appended only when Source= is absent. A URL that already has
            // Source= keeps only the placeholders it already carries.
            if (!url.contains("Source=")) {
                if (url.contains("?")) {
                    url += "&Source=asmobile&Width={Width}&Height={Height}&DeviceID={DeviceID}&IDType={IDType}&nonce={nonce}&tag={tag}";
                } else {
                    url += "?Source=asmobile&Width={Width}&Height={Height}&DeviceID={DeviceID}&IDType={IDType}&nonce={nonce}&tag={tag}";
                }
            }
            url2 = formatUrl(url, deviceID, IDType, nonce, SecureCode);
        } else if (apptype.equals("openasd")) {
            // openasd URLs are built in LoadWebContent with their placeholders already in place,
            // so only substitution is needed.
            url2 = formatUrl(url, deviceID, IDType, nonce, SecureCode);
        }

        if (URLUtil.isNetworkUrl(url2)) {
            try {
                webview.loadUrl(url2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills in every placeholder and the tag. Width and height are the current display size in
     * pixels, and the language code and session key come from MySession. The tag is what
     * CommonMethod.HmacSHA1Encrypt returns for the raw DeviceID, IDType and nonce string keyed
     * with SecureCode. If that call throws any of the three caught exceptions, the result is an
     * empty string, which showWeb will not load.
     */
    private String formatUrl(String url2, String deviceID, String IDType, String nonce, String SecureCode) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // append the language placeholder if missing
        if (!url2.contains("lang=")) {
            if (url2.contains("?")) {
                url2 += "&lang={lang}";
            } else {
                url2 += "?lang={lang}";
            }
        }

        // secured pages also get the session key
        if (getIntent().getBooleanExtra("security", false)
                && !url2.contains("securityKey")) {
            if (url2.contains("?")) {
                url2 += "&securityKey={securityKey}";
            } else {
                url2 += "?securityKey={securityKey}";
            }
        }

        // replace substitutes every occurrence and skips placeholders that are absent. A null
        // replacement would throw, so deviceID, IDType, nonce and both session values must be
        // non-null.
        url2 = url2.replace("{Width}", String.valueOf(width))
                .replace("{Height}", String.valueOf(height))
                .replace("{DeviceID}", deviceID)
                .replace("{IDType}", IDType).replace("{nonce}", nonce)
                .replace("{lang}", new MySession(context).getLanguageCode())
                .replace("{securityKey}", new MySession(context).getKeySession());

        // The signed text uses the raw values, for example DeviceID=123&IDType=1&nonce=abc, in
        // this fixed order.
        String value = "DeviceID=" + deviceID + "&IDType=" + IDType + "&nonce=" + nonce;
        try {
            return url2.replace("{tag}", CommonMethod.HmacSHA1Encrypt(value, SecureCode));
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * sitecode must be non-null, because it is lowercased before the check.
     */
    private String getSite(String sitecode) {
        String site;
        String siteProduct = "apps.example";
        if (sitecode.toLowerCase().contains("hk")) {
            site = siteProduct;
        } else {
            site = siteProduct;
        }
        return site;
    }

    /**
     * Sends session, appID and para as a JSON body to the OpenWebApp endpoint and passes the
     * response's OpenWebAppResult field to the callback. Nothing is sent when isOnlineWithNotice
     * is false or ifNeedToLogin reports that a login is needed, and the callback then never runs.
     */
    public void getappurl(final String appID, final String para, final String session, final VolleyCallback callback) {
        String appId = appID;
        // One specific app id is swapped for another before the request is built.
        if (appId.equalsIgnoreCase("A000024")) {
            appId = "A000137";
        }
        if (CommonMethod.isOnlineWithNotice(context) && !ifNeedToLogin(session, WebviewActivity.class, context)) {
            String baseUrl = VolleySingleton.getAbsoluteUrl("OpenWebApp");
            JSONObject params = new JSONObject();

            try {
                params.put("session", session);
                params.put("appID", appId);
                params.put("para", para);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Volley sends a JsonObjectRequest that has a body and no explicit method as a POST.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    baseUrl,
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    // get throws JSONException when the field is missing. The
                                    // exception is caught, so the callback is skipped and the page
                                    // stays as it was.
                                    String URL = response.get("OpenWebAppResult").toString();
                                    callback.onSuccess(URL);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and server errors go to handleServerError with the generic
                            // notice, and the callback is not called.
                            CommonMethod.handleServerError(context, context.getString(R.string.notice_server_error));
                        }
                    }
            );
            VolleySingleton.getInstance(context).addToRequestQueue(jsonObjectRequest);
        }
    }

    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * Answers the array callback with null when the picker was cancelled or returned no intent,
     * and otherwise with the picked Uris. The callback is cleared afterwards, so the next file
     * input starts with its own callback.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;

        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    // Multiple selection arrives as ClipData with one item per chosen file, so the
                    // array size matches the item count.
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    // Beacon Function
    public Boolean checkPermission() {
        // Returns false at once when coarse location is missing on Android 6 and newer. The
        // explanation dialog is then shown, and its dismissal triggers the system request, whose
        // answer arrives in onRequestPermissionsResult. Older releases grant permissions at
        // install, so the method returns true there.
        boolean flag = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                flag = false;
                // the page's bridge calls this off the UI thread: the dialog is built and shown on it
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(WebviewActivity.this);
                        builder.setTitle(getString(R.string.dialog_title_location));
                        builder.setMessage(getString(R.string.dialog_msg_location));
                        builder.setPositiveButton(getString(android.R.string.ok), null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                            }
                        });
                        builder.show();
                    }
                });
            }
        }
        return flag;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // An empty grantResults, which happens when the request is interrupted, counts as
                // a refusal. A refusal shows a non-cancelable notice whose OK sends the page an
                // empty list, and a grant starts the scan at once.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setTitle(getString(R.string.dialog_title_location_result));
                    dialogBuilder.setMessage(getString(R.string.dialog_msg_location_result));
                    dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            webview.post(new Runnable() {
                                @Override
                                public void run() {
                                    webview.loadUrl("javascript:getBeaconFromNative('" + new Gson().toJson(new ArrayList<BeaconObject>()) + "');");
                                }
                            });
                        }
                    });
                    dialogBuilder.show();
                } else {
                    LoadWithBeacon();
                }
                break;
            }
        }
    }

    /**
     * Returns true only when the beacon manager reports Bluetooth LE as available.
     * checkAvailability throws a RuntimeException on devices without Bluetooth LE, and the page
     * then gets an empty list. When Bluetooth is only switched off, the dialog below offers
     * settings or continuing without beacons. The method returns false right away without waiting
     * for that choice.
     */
    private Boolean verifyBluetooth() {
        boolean available;
        try {
            available = BeaconManager.getInstanceForApplication(this).checkAvailability();
        } catch (RuntimeException e) {
            // availability check failed: answer the page with an empty list
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.loadUrl("javascript:getBeaconFromNative('" + new Gson().toJson(new ArrayList<BeaconObject>()) + "');");
                }
            });
            return false;
        }
        if (available) {
            return true;
        }
        // the page's bridge calls this off the UI thread: the dialog is built and shown on it
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setTitle(getString(R.string.dialog_title_bt_disable));
                    alertDialog.setMessage(getString(R.string.dialog_msg_bt_disable));
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.btn_open_bluetooth), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the general system settings screen. Coming back lands in
                            // onActivityResult under BlUETOOTH_REQUEST, which runs the checks
                            // again.
                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), BlUETOOTH_REQUEST);
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_continue), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                            webview.post(new Runnable() {
                                @Override
                                public void run() {
                                    webview.loadUrl("javascript:getBeaconFromNative('" + new Gson().toJson(new ArrayList<BeaconObject>()) + "');");
                                }
                            });
                        }
                    });
                    alertDialog.show();
                } catch (RuntimeException e) {
                    webview.post(new Runnable() {
                        @Override
                        public void run() {
                            webview.loadUrl("javascript:getBeaconFromNative('" + new Gson().toJson(new ArrayList<BeaconObject>()) + "');");
                        }
                    });
                }
            }
        });
        return false;
    }

    private void checkAndLoad() {
        // Bluetooth is checked first and && short-circuits, so the location dialog never appears
        // while Bluetooth is unavailable. Each failed check starts its own dialog flow, which
        // later either starts a scan or answers the page.
        BEACON_PERMISSION_OK = verifyBluetooth() && checkPermission();
        if (BEACON_PERMISSION_OK)
            LoadWithBeacon();
    }

    private void LoadWithBeacon() {
        // Binds only once. On later scans the notifier registered at connect time keeps feeding
        // beaconObjects.
        if (!beaconManager.isBound(this)) {
            // Binding completes asynchronously through onBeaconServiceConnect. The countdown
            // started below can therefore be running before ranging begins, which shortens the
            // first scan's effective window.
            beaconManager.bind(this);
        }
        // The flag is reset and the list cleared before the timer starts, so a new scan counts
        // only fresh sightings.
        BEACON_STOP = false;
        beaconObjects.clear();
        jsCountDownTimer.start();
    }

    /**
     * Carries the URL returned by the server from getappurl back to showWeb.
     */
    private interface VolleyCallback {
        void onSuccess(String result);
    }

    /**
     * Works out what to open from the launch intent. The para1/para2 extras give a first type and
     * URL. A link, either the uri argument or else the intent's data, then overrides them. Without
     * a link, the url value is checked for an action= query. The result is handed to another app,
     * loaded through showWeb, or ends the activity with a toast. browseropen targets open in an
     * external viewer, and the activity finishes.
     */
    private void LoadWebContent(Uri uri) {
        Intent intent = getIntent();
        String urlType = intent.getStringExtra("urlType");
        String url = intent.getStringExtra("url");
        // openFile loads the url extra exactly as given, with no placeholders, tag or session key.
        if (null != urlType && urlType.equalsIgnoreCase("openFile")) {
            webview.loadUrl(url);
        } else {
            String url_Self = url;
            String type = urlType;
            String site = "";
            String openurl = "openurl";

            String para1 = intent.getStringExtra("para1");
            String para2 = intent.getStringExtra("para2");

            // Either extra being non-empty is enough to enter this block. The urlType extra must
            // be non-null here because contains is called on it.
            if (!TextUtils.isEmpty(para1) || !TextUtils.isEmpty(para2)) {
                if (type.contains("openwebapp")) {
                    // For example, para1 A1 and para2 x build a custom-scheme URL whose path is
                    // /openwebapp/A1/x. showWeb splits that path into app A1 and para x.
                    url_Self = "asmobile.a999999://hkg/openwebapp/" + para1 + "/" + para2;
                    type = "asmwebapp";
                } else if (type.contains("openurl")) {
                    // When para1 contains browseropen, para2 opens in an external viewer and this
                    // activity ends without loading anything.
                    if (para1.contains("browseropen")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(para2)));
                        finish();
                        return;
                    } else {
                        url_Self = para2;
                        type = openurl;
                    }
                } else if (type.contains("openasd")) {
                    // For openasd, para2 is treated as the site code and para1 as the app id in
                    // the detail page URL.
                    site = getSite(para2);
                    url_Self = "https://" + site + getString(R.string.URLPORT) + "/asmappstore/phone/ApplicationDetailPage.aspx?Source=asmobile&Width={Width}&Height={Height}&DeviceID={DeviceID}&IDType={IDType}&nonce={nonce}&appID=" + para1 + "&tag={tag}";
                    type = "openasd";
                }
            }

            // An explicit uri from a login redirect takes priority over the intent's data.
            Uri link = uri == null ? intent.getData() : uri;
            if (link != null) {
                // Links that are not http or https use a custom scheme. Their host is kept as the
                // site, and their path names the action.
                if (!URLUtil.isNetworkUrl(link.toString().trim())) {
                    // custom scheme link: the action is part of the path
                    site = link.getHost();
                    String path = link.getPath();
                    if (path.contains("openwebapp")) {
                        type = "asmwebapp";
                        url_Self = path;
                    } else if (path.contains("openurl")) {
                        type = "openurl";
                        int k = path.indexOf("http");
                        if (k != -1) {
                            url_Self = path.substring(k);
                            if (path.contains("browseropen")) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_Self)));
                                finish();
                                return;
                            }
                        } else {
                            // url_Self becomes "", not null, so showWeb still runs. With no host,
                            // it takes the other-host branch and loads nothing.
                            Toast.makeText(context, "wrong url", Toast.LENGTH_SHORT).show();
                            url_Self = "";
                        }
                    } else if (path.contains("openasd")) {
                        type = "openasd";
                        // Takes the seven characters after the first "/A", keeping the A. For
                        // example, /openasd/A123456 gives A123456. Without "/A", indexOf returns
                        // -1, and the characters from index 0 to 7 are taken instead.
                        String appid = path.substring(path.indexOf("/A") + 1, path.indexOf("/A") + 8);
                        url_Self = "https://" + getSite(site) + getString(R.string.URLPORT) + "/asmappstore/phone/ApplicationDetailPage.aspx?Source=asmobile&Width={Width}&Height={Height}&DeviceID={DeviceID}&IDType={IDType}&nonce={nonce}&appID=" + appid + "&tag={tag}";
                    }
                } else {
                    // Web links use the fixed site code AHK. An action= query picks the type from
                    // its parameters, and any other link opens as a plain openurl.
                    site = "AHK";
                    String linkText = link.toString();
                    url_Self = linkText;
                    if (linkText.toLowerCase().contains("action=")) {
                        Uri actionUri = Uri.parse(linkText.replace(" ", ""));
                        if (linkText.toLowerCase().contains("openwebapp")) {
                            type = "asmwebapp";
                            // For example, ?Action=OpenWebApp&AppID=A1&URLParas=x becomes
                            // /OpenWebApp/A1/x. The contains checks lowercase the link, but
                            // getQueryParameter is case-sensitive, so parameter names must match
                            // exactly.
                            String appID = actionUri.getQueryParameter("AppID");
                            String para = actionUri.getQueryParameter("URLParas");
                            String action = actionUri.getQueryParameter("Action");
                            String openwebapp = "/" + action;
                            if (appID != null) openwebapp += "/" + appID;
                            if (para != null) openwebapp += "/" + para;
                            url_Self = openwebapp;
                        } else if (linkText.toLowerCase().contains(openurl)) {
                            type = openurl;
                            // With no Website parameter, url_Self becomes null, and the null check
                            // below finishes the activity with the sign-on toast.
                            url_Self = actionUri.getQueryParameter("Website");
                        } else if (linkText.toLowerCase().contains("openasd")) {
                            type = "openasd";
                            String AppID = actionUri.getQueryParameter("AppID");
                            url_Self = "https://" + getSite(site) + getString(R.string.URLPORT) + "/asmappstore/phone/ApplicationDetailPage.aspx?Source=asmobile&Width={Width}&Height={Height}&DeviceID={DeviceID}&IDType={IDType}&nonce={nonce}&appID=" + AppID + "&tag={tag}";
                        }
                    } else {
                        type = openurl;
                        // Any occurrence of browseropen in a plain web link sends it to an
                        // external viewer.
                        if (linkText.contains("browseropen")) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkText)));
                            finish();
                            return;
                        }
                    }
                }
            } else {
                site = "AHK";
                // With no link, the url value, which may already be derived from the para extras,
                // is parsed the same way. This branch also honours Medium=browseropen for openurl
                // actions.
                String linkText = url_Self;
                if (linkText.toLowerCase().contains("action=")) {
                    Uri actionUri = Uri.parse(linkText.replace(" ", ""));
                    if (linkText.toLowerCase().contains("openwebapp")) {
                        type = "asmwebapp";
                        String action = actionUri.getQueryParameter("Action");
                        String openwebapp = "/" + action;
                        String appID = actionUri.getQueryParameter("AppID");
                        String para = actionUri.getQueryParameter("URLParas");
                        if (appID != null) openwebapp += "/" + appID;
                        if (para != null) openwebapp += "/" + para;
                        url_Self = openwebapp;
                    } else if (linkText.toLowerCase().contains(openurl)) {
                        type = openurl;
                        String medium = actionUri.getQueryParameter("Medium");
                        String website = actionUri.getQueryParameter("Website");
                        url_Self = website;
                        if ("browseropen".equalsIgnoreCase(medium)) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(website)));
                            finish();
                            return;
                        }
                    } else if (linkText.toLowerCase().contains("openasd")) {
                        type = "openasd";
                        String AppID = actionUri.getQueryParameter("AppID");
                        url_Self = "https://" + getSite(site) + getString(R.string.URLPORT) + "/asmappstore/phone/ApplicationDetailPage.aspx?Source=asmobile&Width={Width}&Height={Height}&DeviceID={DeviceID}&IDType={IDType}&nonce={nonce}&appID=" + AppID + "&tag={tag}";
                    }
                }
            }

            // Entries of urlOpenWithBrowser are compared against the whole lowercased URL, so they
            // must themselves be lowercase to match. A match opens in another app and this
            // activity finishes.
            List<String> withBrowserList = Arrays.asList(getResources().getStringArray(R.array.urlOpenWithBrowser));
            if (null != url_Self) {
                if (withBrowserList.contains(url_Self.toLowerCase())) {
                    ActionViewWithoutASMobile(url_Self);
                    finish();
                } else {
                    setHeader(title);
                    // The nonce, session key and secure code are read from the session at this
                    // moment. The session key fills showWeb's Session argument, which is used for
                    // the server app-URL request.
                    showWeb(type, url_Self, site, new MySession(context).getNonce(), new MySession(context).getKeySession(), new MySession(context).getKeySecureCode());
                }
            } else {
                // Reached when no URL remains, for example an openurl query without a Website
                // parameter.
                Toast.makeText(context, getString(R.string.sign_on_invalid), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Hides the WebView and shows the notice text and image from the same layout. It is used when
     * an HTTP auth challenge arrives outside test builds.
     */
    private void LoadError() {
        webview.setVisibility(View.GONE);
        findViewById(R.id.tv_wv_notice).setVisibility(View.VISIBLE);
        findViewById(R.id.img_wv_notice).setVisibility(View.VISIBLE);
    }

    @JavascriptInterface
    public void triggerBeaconWithPara(String uuid, int maxshow) throws NoSuchFieldException, IllegalArgumentException,
            IllegalAccessException {
        UUID = uuid;
        MaxBeacon = maxshow;
        myRegion = new Region("1", Identifier.parse(UUID), null, null);

        final MySession mySession = new MySession(context);
        if (!mySession.getBeaconNoticeForbidArr().contains(webAppID)) {
            Snackbar.make(webview, getString(R.string.beacon_notice), Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.btn_get_it), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mySession.addBeaconNoticeForbidArr(webAppID);
                        }
                    }).show();
        }

        checkAndLoad();
    }

    @JavascriptInterface
    public boolean getBeaconAuth() throws NoSuchFieldException, IllegalArgumentException,
            IllegalAccessException {
        BEACON_PERMISSION_OK = verifyBluetooth() && checkPermission();
        return BEACON_PERMISSION_OK;
    }

    @JavascriptInterface
    public void closeWebView() throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        finish();
    }

    @Override
    @JavascriptInterface
    public void hideNavigationBar() throws IllegalArgumentException {
        super.hideNavigationBar();
    }

    @Override
    @JavascriptInterface
    public void showNavigationBar() throws IllegalArgumentException {
        super.showNavigationBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case BlUETOOTH_REQUEST:
                checkAndLoad();
                break;
            case FILE_CHOOSER_RESULT_CODE:
                if (null == uploadMessage && null == uploadMessageAboveL) return;

                // A cancelled pick or a missing intent gives null, which tells the WebView that no
                // file was chosen.
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                if (uploadMessageAboveL != null) {
                    onActivityResultAboveL(requestCode, resultCode, intent);
                } else if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                }
                break;
        }
    }

    /**
     * Finds activities that handle ACTION_VIEW for the URL, excluding any whose package name
     * contains this app's package, and offers them in a chooser. When no other app remains, it
     * only logs, and the caller still finishes the activity.
     */
    private void ActionViewWithoutASMobile(String url) {
        // offer every app that can open the url except this one
        List<Intent> intents = new ArrayList<>();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(browserIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (!packageName.toLowerCase().contains("com.dravira.asmmobile")) { //dravira package name
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.setPackage(packageName);
                    intents.add(intent);
                }
            }

            if (!intents.isEmpty()) {
                // createChooser needs one target, so the first intent is taken out of the list and
                // the rest go in EXTRA_INITIAL_INTENTS. Each remaining app therefore appears once.
                Intent chooserIntent = Intent.createChooser(intents.remove(0), getString(R.string.notice_choose_app));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            } else {
                Log.e("Error", "No Apps can perform your task");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is none.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        // close beacon
        if (beaconManager != null) {
            beaconManager.removeAllRangeNotifiers();
            beaconManager.unbind(this);
        }

        // close cookies
        if (CookieSyncManager.getInstance() == null) {
            CookieSyncManager.createInstance(this);
        }
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
        }

        if (null != webview) {
            // The WebView is detached from its parent and emptied before destroy(), so it is no
            // longer attached when destroyed.
            ViewGroup parent = (ViewGroup) webview.getParent();
            if (parent != null) {
                parent.removeView(webview);
            }
            webview.removeAllViews();
            webview.destroy();
        }
    }

    @Override
    protected void onResume() {
        // Resumes this WebView and the process-wide JavaScript timers paused in onPause.
        webview.onResume();
        webview.resumeTimers();
        super.onResume();

        downloadReceiver = new DownloadStateReceiver(null);
        IntentFilter intentFilter = new IntentFilter("com.dravira.com.downloadthread.BROADCAST");
        // Registers the download receiver and the notification receiver. They receive broadcasts
        // only between this call and the matching unregister in onPause.
        LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver, intentFilter);
        LocalBroadcastManager.getInstance(context).registerReceiver(mNotificationReceiver, new IntentFilter("com.dravira.baidupush.action.RECEIVE"));
    }

    @Override
    protected void onPause() {
        webview.onPause();
        // pauseTimers applies to every WebView in the process, not only this one, until
        // resumeTimers runs again.
        webview.pauseTimers();
        super.onPause();

        CustomLanguage.setLanguage(this, new MySession(getBaseContext()).getLanguage());
        LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mNotificationReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown on this screen.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    // image download from long press
    private ClickListDialog mClickListDialog;
    /**
     * Reloads the page on each matching local broadcast received while registered, between
     * onResume and onPause.
     */
    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            webview.reload();
        }
    };

    /**
     * Item 0 of the webview_enhancement list saves the image through DownloadService, like a page
     * download. The file name comes from CommonMethod.getFileName, and the destination is always
     * the image directory. Every item, including item 0, dismisses the dialog afterwards.
     */
    private void onShowEnhancementListDialog(final String downloadImgUrl) {
        if (mClickListDialog == null)
            mClickListDialog = new ClickListDialog()
                    .itemCenter(true)
                    .items(getResources().getStringArray(R.array.webview_enhancement));

        mClickListDialog.itemClickListener(new ClickListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(ClickListDialog dialog, int position, Object data) {
                if (position == 0) {
                    String sourcePath = BuildConfig.TEST ? downloadImgUrl.replace("https://", "http://") : downloadImgUrl;

                    String mimeType = CommonMethod.getMimeType(sourcePath);
                    String filename = CommonMethod.getFileName(context, Uri.parse(sourcePath));
                    String destinationPath = CommonMethod.getSDCardImageDir(filename, webAppName);

                    Intent downloadIntent = new Intent(context, DownloadService.class);
                    downloadIntent.putExtra("sourcePath", sourcePath);
                    downloadIntent.putExtra("destinationPath", destinationPath);
                    downloadIntent.putExtra("filename", filename);
                    downloadIntent.putExtra("isImage", mimeType.contains("image"));
                    downloadIntent.putExtra("appName", webAppName);
                    downloadIntent.putExtra("appID", webAppID);
                    context.startService(downloadIntent);
                }
                dialog.dismiss();
            }
        });
        mClickListDialog.showInActivity(this); //显示Dialog
    }

    // page loading indicator
    private LoadingDialog mLoadingDialog;

    /**
     * Builds the large loading dialog once and shows it again on every progress update below 100.
     */
    private void onShowLargeLoading() {
        if (mLoadingDialog == null)
            mLoadingDialog = new LoadingDialog().large().message(getString(R.string.notice_loading)).withMsg(true);
        mLoadingDialog.showInActivity(this);
    }

    private void onHideLargeLoading() {
        // Dismisses only when a dialog was built. A page whose first progress update is already
        // 100 never creates one.
        if (mLoadingDialog != null)
            mLoadingDialog.dismiss();
    }
}
