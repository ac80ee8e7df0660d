/*
 * Signs a user in either by phone number plus an SMS passcode or by a scanned QR code, then saves
 * the returned employee details in MySession and registers the device. Every click goes through
 * onClick: the country-code field opens a picker, the captcha button asks for a passcode and
 * starts a 90-second countdown that locks the button, the submit button posts phone and passcode,
 * and the QR button checks camera permission before it opens the scanner. Results from the picker
 * and the scanner come back through onActivityResult under request codes 1123 and 1125. After a
 * valid login the activity sets RESULT_OK, then either starts the class passed in the
 * "from_activity" extra in a fresh task or finishes.
 */
package com.dravira.ASMMobile.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dravira.ASMMobile.R;
import com.dravira.ASMMobile.Utils.Common.CommonMethod;
import com.dravira.ASMMobile.Utils.Common.CommonScanActivity;
import com.dravira.ASMMobile.Utils.Common.DeviceInfo;
import com.dravira.ASMMobile.Utils.Common.MySession;
import com.dravira.ASMMobile.Utils.CountryCode.CountryCodeActivity;
import com.dravira.ASMMobile.Utils.CountryCode.CountryMaster;
import com.dravira.ASMMobile.Utils.HttpRequest.VolleySingleton;
import com.dravira.ASMMobile.Utils.RegisterDevice;
import com.coder.zzq.smartshow.toast.SmartToast;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handler serves all four clickable views, so it is registered as the listener for
 * each of them in onCreate.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Points at the activity itself and is assigned in onCreate. The anonymous Volley callbacks
     * and the timer use it for strings, toasts and helpers.
     */
    Context context;
    private static final int TIME_INTERVAL = 2000; // # milliseconds, desired time passed between two back presses.
    /**
     * Time of the last back press in epoch milliseconds. It starts at 0, so the first press always
     * shows the warning toast.
     */
    private long mBackPressed;
    TextView tv_title;
    /**
     * Created but not started in onCreate. getCaptchaCode starts it, every failure path cancels it
     * and resets it, and onDestroy cancels it.
     */
    private CountDownTimer countDownTimer;

    EditText et_login_country_code;
    EditText et_login_phone;
    EditText et_login_captcha;
    Button btn_login_captcha;
    Button btn_login_submit;
    Button btn_login_by_QRCode;
    ProgressBar login_progressbar;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //固定豎屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //set up title
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // The title TextView belongs to the custom action-bar layout installed here, not to
        // activity_login.
        getSupportActionBar().setCustomView(R.layout.component_title);
        tv_title = findViewById(R.id.tv_head_title);
        tv_title.setText(getString(R.string.app_title_login));

        // Must be set before CountryMaster.getInstance below and before any request callback reads
        // it.
        context = this;
        this.setContentView(R.layout.activity_login);
        et_login_country_code = findViewById(R.id.et_login_country_code);
        et_login_phone = findViewById(R.id.et_login_phone);
        et_login_captcha = findViewById(R.id.et_login_captcha);
        btn_login_captcha = findViewById(R.id.btn_login_captcha);
        btn_login_submit = findViewById(R.id.btn_login_submit);
        btn_login_by_QRCode = findViewById(R.id.btn_login_by_QRCode);
        login_progressbar = findViewById(R.id.login_progressbar);

        //get device country code
        CountryMaster ct = CountryMaster.getInstance(context);
        // Prefills the dial prefix for the device's default country with a leading "+". For
        // example, a prefix of "852" shows as "+852". If there is no default ISO, the field stays
        // empty and the user must pick one.
        if (!TextUtils.isEmpty(ct.getDefaultCountryIso())) {
            //initialize the country name/code to local's country
            et_login_country_code.setText("+" + ct.getCountryByIso(ct.getDefaultCountryIso()).mDialPrefix);
        }

        et_login_country_code.setOnClickListener(this);
        btn_login_captcha.setOnClickListener(this);
        btn_login_submit.setOnClickListener(this);
        btn_login_by_QRCode.setOnClickListener(this);

        // Runs for 90,000 ms with a tick every 1,000 ms. The label uses integer division, so
        // 45,300 ms remaining shows as "45s".
        this.countDownTimer = new CountDownTimer(1000 * 90, 1000) {
            @Override
            public void onTick(long l) {
                // The button is disabled again on every tick, so it stays locked for the whole
                // countdown.
                btn_login_captcha.setEnabled(false);

                btn_login_captcha.setText((l / 1000) + "s");

            }

            @Override
            public void onFinish() {
                // Besides the natural end, failure paths call this directly after cancel(). That
                // restores the button label and enables it at once.
                btn_login_captcha.setEnabled(true);
                btn_login_captcha.setText(getString(R.string.login_btn_get_code));
            }
        };
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.et_login_country_code:
                Intent intent = new Intent();
                intent.setClass(this, CountryCodeActivity.class);
                // Opens the country picker. Its "code" result is written into the country-code
                // field in onActivityResult.
                startActivityForResult(intent, 1123);
                break;
            case R.id.btn_login_captcha:
                // The phone field is checked before the country code. If both are empty, only the
                // phone field gets the error.
                if (!TextUtils.isEmpty(et_login_phone.getText().toString().trim())) {
                    if (!TextUtils.isEmpty(et_login_country_code.getText().toString().trim())) {
                        // The number sent is the country-code text exactly as shown, "+" included,
                        // followed by the trimmed phone. For example, "+852" and "91234567" give
                        // "+85291234567".
                        getCaptchaCode(et_login_country_code.getText() + et_login_phone.getText().toString().trim());
                    } else {
                        et_login_country_code.setError(getString(R.string.notice_not_null));
                    }
                } else {
                    et_login_phone.setError(getString(R.string.notice_not_null));
                }
                break;
            case R.id.btn_login_submit:
                if (!TextUtils.isEmpty(et_login_phone.getText().toString().trim())) {
                    if (!TextUtils.isEmpty(et_login_country_code.getText().toString().trim())) {
                        // All three fields must be non-empty. The error lands on the first empty
                        // one, in the order phone, country code, captcha.
                        if (!TextUtils.isEmpty(et_login_captcha.getText().toString().trim())) {
                            // The phone string is built the same way as for the passcode request,
                            // so the server gets the same number it sent the SMS to.
                            LoginVerification(et_login_country_code.getText() + et_login_phone.getText().toString().trim(), et_login_captcha.getText().toString().trim());
                        } else {
                            et_login_captcha.setError(getString(R.string.notice_not_null));
                        }
                    } else {
                        et_login_country_code.setError(getString(R.string.notice_not_null));
                    }
                } else {
                    et_login_phone.setError(getString(R.string.notice_not_null));
                }
                break;
            case R.id.btn_login_by_QRCode:
                //login by qrcode
                //check if it has camare permission
                if (checkPermission()) {
                    Intent intent1 = new Intent(this, CommonScanActivity.class);
                    // Tells the shared scanner activity to read QR codes. Its text comes back as
                    // the "qrcode" extra under request code 1125.
                    intent1.putExtra("scan_type", "qrCode");
                    startActivityForResult(intent1, 1125);
                    //set transition animation
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                }

                break;
        }
    }

    //点击回退键二次退出功能
    @Override
    public void onBackPressed() {
        // A second press within 2000 ms sends the task to the background instead of closing it.
        // For example, a press at 10,000 stores that time. A press at 11,500 passes, because
        // 12,000 > 11,500. A press at 12,500 would toast again and restart the window.
        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
            //move the app to the background
            moveTaskToBack(true);
            // Returning here skips the timestamp update, so the next press starts a new two-press
            // cycle.
            return;
        } else {
            Toast.makeText(this, getString(R.string.notice_app_will_close), Toast.LENGTH_SHORT).show();
        }

        mBackPressed = System.currentTimeMillis();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the two request codes this activity uses are handled. Any other result is ignored.
        if (requestCode == 1123) {
            if (resultCode == RESULT_OK) {
                //country select ok
                String country_code = data.getExtras().getString("code");
                // The picker's "code" extra replaces the field text as-is. That text is later
                // concatenated with the phone number.
                et_login_country_code.setText(country_code);
            }

        } else if (requestCode == 1125) {
            if (resultCode == RESULT_OK) {
                String qr_result = data.getExtras().getString("qrcode");
                // The scanned text is sent as the "guid" of the QR login request.
                LoginWithQRCode(qr_result);

            } else {
                // Any result other than RESULT_OK shows the failure toast, including the user
                // simply backing out of the scanner.
                SmartToast.info(getString(R.string.notice_get_qrcode_fail));
            }
        }

    }


    private void getCaptchaCode(String phone) {
        // When offline, the helper shows its own notice and nothing else happens: the timer is not
        // started and no request is sent.
        if (CommonMethod.isOnlineWithNotice(context)) {
            // The countdown starts before the request is sent, so the button is locked while the
            // server answers. Each failure branch below unlocks it again.
            this.countDownTimer.start();
            String URL = VolleySingleton.getAbsoluteUrl("GetSMSPasscode");
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("phone", phone);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(URL, jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    // The result field holds JSON as text, so it is parsed a
                                    // second time to reach Description, Nonce and Maximum.
                                    String str = response.get("GetSMSPasscodeResult").toString();
                                    JSONObject json = new JSONObject(str);
                                    String description = json.getString("Description");
                                    int nonce = json.getInt("Nonce");
                                    int maximum = json.getInt("Maximum");

                                    //1.check pt member
                                    if (!description.equalsIgnoreCase("not company member")) {
                                        //2.check nonce and maximum
                                        if (nonce < maximum) {
                                            //3.show success msg
                                            SmartToast.success(context.getResources().getString(R.string.login_note_get_captcha_success));
                                        } else {
                                            //show run out
                                            SmartToast.info(context.getString(R.string.login_note_get_captcha_runout).replace("{maximum}", String.valueOf(maximum)));
                                            // cancel() stops the ticks and onFinish() restores the
                                            // button, so the user can try again without waiting
                                            // the 90 seconds.
                                            countDownTimer.cancel();
                                            countDownTimer.onFinish();
                                        }
                                    } else {
                                        //show not company member
                                        SmartToast.info(context.getString(R.string.login_note_get_captcha_not_company_member));

                                        countDownTimer.cancel();
                                        countDownTimer.onFinish();

                                    }


                                } catch (JSONException e) {
                                    // A missing key or malformed nested JSON is treated as a
                                    // server error, and the button is unlocked. The generic
                                    // Exception branch below only prints, and it leaves the
                                    // countdown running.
                                    e.printStackTrace();
                                    CommonMethod.handleServerError(context, context.getString(R.string.notice_server_error));
                                    countDownTimer.cancel();
                                    countDownTimer.onFinish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP errors also stop and reset the countdown.
                    CommonMethod.handleServerError(context, context.getString(R.string.notice_server_error));

                    countDownTimer.cancel();
                    countDownTimer.onFinish();

                }
            });

            // Volley sends the request on its shared queue and delivers both callbacks on the main
            // thread, so they can touch views directly.
            VolleySingleton.getInstance(context).addToRequestQueue(jsonObjReq);
        }
    }


    private void LoginVerification(String phone, String pinCode) {
        // When offline, nothing is shown and the progress bar stays hidden.
        if (CommonMethod.isOnlineWithNotice(context)) {
            //show progressbar
            login_progressbar.setVisibility(View.VISIBLE);

            String URL = VolleySingleton.getAbsoluteUrl("LoginVerification");
            // The locally stored device id is sent. On success the server's DeviceID replaces it
            // through setIMEI.
            String mIMEI = new DeviceInfo(context).getIMEI();
            String mIDtype = new DeviceInfo(context).getDeviceType();
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("deviceID", mIMEI);
                jsonBody.put("idType", mIDtype);
                jsonBody.put("phone", phone);
                jsonBody.put("passcode", pinCode);
                // The body carries deviceID, idType, phone, passcode and appID.
                jsonBody.put("appID", getString(R.string.appid));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(URL, jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            //hide progressbar
                            login_progressbar.setVisibility(View.GONE);

                            if (response != null) {
                                try {
                                    // All four top-level keys are read before the result is
                                    // checked. If any key is missing, getString throws into the
                                    // JSONException branch and the user sees the failure toast.
                                    String json = response.get("LoginVerificationResult").toString();
                                    JSONObject jsonResult = new JSONObject(json);
                                    String loginResult = jsonResult.getString("LoginResult");
                                    String deviceid = jsonResult.getString("DeviceID");
                                    String secureCode = jsonResult.getString("SecureCode");
                                    String session = jsonResult.getString("Session");
                                    // Success needs LoginResult equal to "valid",
                                    // case-insensitive, and a non-empty SecureCode. The Session
                                    // value is stored without being tested.
                                    if (loginResult.equalsIgnoreCase("valid") && !TextUtils.isEmpty(secureCode)) {
                                        //login success
                                        //get employee info
                                        String emp = jsonResult.getString("EmployeeInfo");
                                        JSONObject empJson = new JSONObject(emp);
                                        String empName = empJson.getString("EmployeeName");
                                        String empBadge = empJson.getString("EmployeeBadge");
                                        String deptName = empJson.getString("DeptName");
                                        String site = empJson.getString("Site");

                                        //display success msg to user
                                        Toast.makeText(context, context.getString(R.string.login_notice_success), Toast.LENGTH_SHORT).show();
                                        //store the imei to sp
                                        new DeviceInfo(context).setIMEI(deviceid);

                                        //inject info to session
                                        MySession ms = new MySession(context);
                                        // Name, badge and department are trimmed. Secure code,
                                        // session and site are stored exactly as received.
                                        ms.setKeyName(empName.trim());
                                        ms.setKeyBadge(empBadge.trim());
                                        ms.setKeyDept(deptName.trim());
                                        ms.setKeySecureCode(secureCode);
                                        ms.setKeySession(session);
                                        ms.setKeyMySite(site);
                                        //get android device token and reg to server
                                        registerDevice();

                                        Intent intent = getIntent();
                                        // Returns RESULT_OK to a caller that used
                                        // startActivityForResult, reusing the launching intent as
                                        // the result data.
                                        setResult(RESULT_OK, intent);
                                        if (intent.getExtras() != null &&
                                                !TextUtils.isEmpty(intent.getExtras().get("from_activity").toString())) {

                                            // The "from_activity" extra must hold a Class object.
                                            // NEW_TASK together with CLEAR_TASK starts it as the
                                            // only activity in a new task, which removes this
                                            // login screen from the back stack.
                                            Intent Redirect = new Intent(LoginActivity.this, (Class<?>) intent.getExtras().get("from_activity"));
                                            Redirect.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(Redirect);
                                        } else {
                                            // Without a redirect target, finishing hands control
                                            // back to whatever launched the login.
                                            finish();
                                        }
                                    } else {
                                        //login validate fail
                                        Toast.makeText(context, context.getString(R.string.login_notice_fail), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, context.getString(R.string.login_notice_fail), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    CommonMethod.handleServerError(context, context.getString(R.string.notice_server_error));
                    login_progressbar.setVisibility(View.GONE);

                }
            });

            VolleySingleton.getInstance(context).addToRequestQueue(jsonObjReq);
        }

    }



    /**
     * login with QR code
     */
    private void LoginWithQRCode(String guid) {
        // Follows the same steps as LoginVerification, but it posts the scanned guid instead of
        // phone and passcode and uses the QRCodeLogin endpoint.
        if (CommonMethod.isOnlineWithNotice(context)) {
            //show progressbar
            login_progressbar.setVisibility(View.VISIBLE);

            String URL = VolleySingleton.getAbsoluteUrl("QRCodeLogin");
            String mIMEI = new DeviceInfo(context).getIMEI();
            String mIDtype = new DeviceInfo(context).getDeviceType();
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("deviceID", mIMEI);
                jsonBody.put("idType", mIDtype);
                jsonBody.put("guid", guid);
                // The body carries deviceID, idType, guid and appID.
                jsonBody.put("appID", getString(R.string.appid));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(URL, jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            //hide progressbar
                            login_progressbar.setVisibility(View.GONE);

                            if (response != null) {
                                try {
                                    // The nested JSON text is read the same way as in the phone
                                    // login. A missing key ends in the failure toast.
                                    String json = response.get("QRCodeLoginResult").toString();
                                    JSONObject jsonResult = new JSONObject(json);
                                    String loginResult = jsonResult.getString("LoginResult");
                                    String secureCode = jsonResult.getString("SecureCode");
                                    String session = jsonResult.getString("Session");
                                    String deviceid = jsonResult.getString("DeviceID");
                                    // On top of the "valid" result and a non-empty SecureCode, a
                                    // Session of "-1" in any case is rejected. That case falls
                                    // through to the generic failure toast.
                                    if (loginResult.equalsIgnoreCase("valid") && !TextUtils.isEmpty(secureCode) && !session.equalsIgnoreCase("-1")) {
                                        //login success
                                        //get employee info
                                        String emp = jsonResult.getString("EmployeeInfo");
                                        JSONObject empJson = new JSONObject(emp);
                                        String empName = empJson.getString("EmployeeName");
                                        String empBadge = empJson.getString("EmployeeBadge");
                                        String deptName = empJson.getString("DeptName");
                                        String site = empJson.getString("Site");

                                        //display success msg to user
                                        SmartToast.info(context.getString(R.string.login_notice_success));

                                        //store the imei to sp
                                        new DeviceInfo(context).setIMEI(deviceid);

                                        //inject info to session
                                        MySession ms = new MySession(context);
                                        ms.setKeyName(empName.trim());
                                        ms.setKeyBadge(empBadge.trim());
                                        ms.setKeyDept(deptName.trim());
                                        ms.setKeySecureCode(secureCode);
                                        ms.setKeySession(session);
                                        // Stamps the session with the current epoch milliseconds.
                                        // This value is written only on the QR path.
                                        ms.setKeySessionTime(new Date().getTime());//create the session time
                                        ms.setKeyMySite(site);
                                        //get android device token and reg to server
                                        registerDevice();

                                        Intent intent = getIntent();
                                        setResult(RESULT_OK, intent);
                                        // Redirects or finishes by the same rule as the phone
                                        // login.
                                        if (intent.getExtras() != null &&
                                                !TextUtils.isEmpty(intent.getExtras().get("from_activity").toString())) {

                                            Intent Redirect = new Intent(LoginActivity.this, (Class<?>) intent.getExtras().get("from_activity"));
                                            Redirect.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(Redirect);
                                        } else {
                                            finish();
                                        }

                                    } else if (loginResult.equalsIgnoreCase("invalid qr code")) {
                                        //login validate fail
                                        //invalid qr code
                                        SmartToast.info(context.getString(R.string.login_note_invalid_qr_code));
                                    } else {
                                        SmartToast.info(context.getString(R.string.login_notice_fail));
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    SmartToast.info(context.getString(R.string.login_notice_fail));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    CommonMethod.handleServerError(context, context.getString(R.string.notice_server_error));
                    login_progressbar.setVisibility(View.GONE);

                }
            });

            VolleySingleton.getInstance(context).addToRequestQueue(jsonObjReq);
        }

    }



    @Override
    protected void onDestroy() {
        // Cancelling here stops ticks from updating the captcha button after the activity is
        // destroyed.
        countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * Called only after a successful login, once MySession holds the secure code and session. The
     * activity and the context are passed separately.
     */
    private void registerDevice() {
        RegisterDevice rd = new RegisterDevice();
        rd.registerDevice(this, context);
    }


    /**
     * Returns true when the camera can be used now. Below API 23 the permission is granted at
     * install time, so it is true. On newer systems without the grant it starts the system request
     * and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    public Boolean checkPermission() {
        boolean retVal = true;
        /*
         * Necessary only for android 6.0 and above,
         * on lower devices we have the permission
         * by default that we have declared in Manifest
         */

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            /*
             * Explicitly ask for permission
             */
            if (context.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                retVal = false;
                // The request code lets onRequestPermissionsResult tell this camera request apart.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
            }
        }
        return retVal;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // The dialog is built before the switch but shown only in the permanent-denial case.
        // Tapping outside cannot dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getString(R.string.permission_dialog_title_camera));

        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA: {
                //if the user has been given permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //open camera
                    Intent intent = new Intent(this, CommonScanActivity.class);
                    intent.putExtra("scan_type", "qrCode");
                    // Opens the scanner with the same extra, request code and animation as the
                    // direct path in onClick.
                    startActivityForResult(intent, 1125);
                    //set transition animation
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                } else {
                    //if the user check never asked again
                    if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                        dialog.setMessage(getString(R.string.permission_dialog_msg_camera));
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //go to Setting
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // A "package" URI naming this app opens its own details page in
                                // system settings.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }

                }
                // Nothing more is done for the camera request. Results for other request codes
                // fall to default and are ignored.
                return;
            }
            default:
                break;

        }
    }

}
