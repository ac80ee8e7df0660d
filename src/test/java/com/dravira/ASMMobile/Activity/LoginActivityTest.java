/*
 * Drives LoginActivity under Robolectric against the backend that AppHarness provides. The tests
 * cover the country code field, asking for SMS codes and their limit, logging in by SMS code and
 * by QR code, the camera permission path and the back key. Each test starts from a login screen
 * opened from MainActivity, with a SIM country of "hk" and a network country of "cn". Network
 * answers arrive asynchronously, so tests wait with waitUntil for a visible effect, such as a new
 * toast or a stored session, before asserting.
 */
package com.dravira.ASMMobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dravira.ASMMobile.AppHarness;
import com.dravira.ASMMobile.R;
import com.dravira.ASMMobile.Utils.Common.CommonScanActivity;
import com.dravira.ASMMobile.Utils.CountryCode.CountryCodeActivity;
import com.dravira.ASMMobile.Utils.CountryCode.CountryMaster;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

public class LoginActivityTest extends AppHarness {
    /**
     * Built anew by openLogin before each test.
     */
    private LoginActivity login;

    @Before
    public void openLogin() throws Exception {
        // CountryMaster keeps the first test's application; give it this one's
        Field instance = CountryMaster.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static field makes getInstance build a new CountryMaster with this test's
        // application and its shadowed TelephonyManager.
        instance.set(null, null);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("hk");
        // SIM and network disagree, so the "+852" expected in countryCodeFromSimThenPicked shows
        // that the SIM country wins.
        shadowOf(tm).setNetworkCountryIso("cn");
        // from_activity carries the class object itself as a Serializable; MainActivityTest checks
        // the same extra when MainActivity opens this screen.
        Intent intent = new Intent(app, LoginActivity.class).putExtra("from_activity", MainActivity.class);
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private EditText field(int id) {
        return login.findViewById(id);
    }

    private Button askCode(String number) throws Exception {
        field(R.id.et_login_phone).setText(number);
        // Counted before the click, so only a toast raised by this request ends the wait, not an
        // earlier one.
        final int toasts = ShadowToast.shownToastCount();
        Button button = login.findViewById(R.id.btn_login_captcha);
        button.performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        return button;
    }

    private void idle(int seconds) {
        // Advances the main looper's clock and runs the delayed posts that fall due, such as the
        // button's countdown ticks, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void countryCodeFromSimThenPicked() {
        // Filled when the screen opens: SIM "hk" gives region HK and calling code 852.
        assertEquals("+852", field(R.id.et_login_country_code).getText().toString());
        field(R.id.et_login_country_code).performClick();
        IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(CountryCodeActivity.class.getName(), started.intent.getComponent().getClassName());

        CountryCodeActivity picker = Robolectric.buildActivity(CountryCodeActivity.class, started.intent).setup().get();
        ListView list = picker.findViewById(R.id.lv_country_code);
        int row = 0;
        // Rows are matched by the text their toString ends with; the list must hold a row for code
        // 86, or the scan runs past its end.
        while (!list.getItemAtPosition(row).toString().endsWith("(+86)")) {
            row++;
        }
        // A null view still reaches the item click listener with this position and id.
        list.performItemClick(null, row, row);
        assertTrue(picker.isFinishing());
        // Robolectric does not route the picker's result back by itself, so it is handed to the
        // login screen with the original request intent.
        shadowOf(login).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("+86", field(R.id.et_login_country_code).getText().toString());
    }

    @Test
    public void askCodeCountsDownForMember() throws Exception {
        // For a member the backend stores a passcode and the button counts down from 90 seconds;
        // after 90 simulated seconds it is usable again with its first label.
        Button button = askCode("91234567");
        assertEquals(app.getString(R.string.login_note_get_captcha_success), ShadowToast.getTextOfLatestToast());
        assertNotNull(server.lastPasscode(MEMBER_PHONE));
        assertFalse(button.isEnabled());
        // "90s" shows as soon as the answer is handled, before any tick has run.
        assertEquals("90s", button.getText().toString());
        idle(90);
        assertTrue(button.isEnabled());
        assertEquals(app.getString(R.string.login_btn_get_code), button.getText().toString());
    }

    @Test
    public void askCodeNotMemberResetsButton() throws Exception {
        // For a number that is not a member no countdown starts, and the button is usable again at
        // once.
        Button button = askCode("90000000");
        assertEquals(app.getString(R.string.login_note_get_captcha_not_company_member), ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());
        assertEquals(app.getString(R.string.login_btn_get_code), button.getText().toString());
    }

    @Test
    public void sixthCodeRunsOut() throws Exception {
        // Each round waits out the 90-second countdown so the button can be clicked again; five
        // codes succeed and the sixth hits the limit.
        for (int i = 0; i < 5; i++) {
            askCode("91234567");
            idle(90);
        }
        Button button = askCode("91234567");
        // Compared with a literal text, not a string resource.
        assertEquals("You can ask for at most 5 codes", ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());
    }

    @Test
    public void emptyPhoneMarkedAndNotSent() {
        login.findViewById(R.id.btn_login_captcha).performClick();
        // idle only runs the tasks already queued, which is enough here because validation stops
        // the request before it is sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(field(R.id.et_login_phone).getError());
        assertTrue(login.findViewById(R.id.btn_login_captcha).isEnabled());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void smsLoginStoresSessionAndOpensMain() throws Exception {
        askCode("91234567");
        // The code is read back from the backend, so the test does not depend on how codes are
        // made.
        field(R.id.et_login_captcha).setText(server.lastPasscode(MEMBER_PHONE));
        login.findViewById(R.id.btn_login_submit).performClick();
        // A non-empty session in the MySession preferences marks the login as done; the site and a
        // device id in DeviceInfo are saved along with it.
        waitUntil(() -> !app.getSharedPreferences("MySession", 0).getString("session", "").isEmpty());
        assertEquals("AHK", app.getSharedPreferences("MySession", 0).getString("mySite", ""));
        assertFalse(app.getSharedPreferences("DeviceInfo", 0).getString("imei", "").isEmpty());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // With new-task and clear-task together, the login screen is not left under MainActivity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void wrongSmsCodeFails() throws Exception {
        field(R.id.et_login_phone).setText("91234567");
        // No code was asked for, so "000000" cannot match; the generic failure notice shows and no
        // screen opens.
        field(R.id.et_login_captcha).setText("000000");
        login.findViewById(R.id.btn_login_submit).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(app.getString(R.string.login_notice_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void qrLoginScansCodeFromCamera() throws Exception {
        // With the camera permission already granted, the click opens the scanner without asking.
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        login.findViewById(R.id.btn_login_by_QRCode).performClick();
        IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(CommonScanActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("qrCode", started.intent.getStringExtra("scan_type"));

        CommonScanActivity scan = Robolectric.buildActivity(CommonScanActivity.class, started.intent).setup().get();
        // The scanner's camera is private, so it is read by reflection in order to feed it preview
        // frames.
        Field field = CommonScanActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scan);
        Camera.Parameters parameters = camera.getParameters();
        // The preview size must match the 320 by 240 frames built below.
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);
        // The backend issues a code for this phone number; the login screen later exchanges it for
        // a session whose site is ASZ.
        String guid = server.issueQrGuid("+8613812345678");
        // frames keep coming, as from a camera; ZXing misses a few crisp codes of some mask patterns
        for (int mask = 0; mask < 8 && !scan.isFinishing(); mask++) {
            BitMatrix qr = new QRCodeWriter().encode(guid, BarcodeFormat.QR_CODE, 200, 200,
                    Collections.singletonMap(EncodeHintType.QR_MASK_PATTERN, mask));
            // Sized like the camera's default NV21 preview: 320*240 = 76800 luminance bytes, then
            // half as many chroma bytes, 115200 in all. Only the luminance plane is filled.
            byte[] frame = new byte[320 * 240 * 3 / 2];
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 320; x++) {
                    // The 200 by 200 code is drawn at x 60 to 259 and y 20 to 219, centred in the
                    // frame; for example, pixel (60, 20) reads qr(0, 0).
                    boolean black = x >= 60 && x < 260 && y >= 20 && y < 220 && qr.get(x - 60, y - 20);
                    // 0 is black and 255 white in the luminance plane; (byte) 255 is stored as -1.
                    frame[y * 320 + x] = black ? 0 : (byte) 255;
                }
            }
            // Hands the frame to the preview callback the scanner registered, as if the camera had
            // produced it.
            shadowOf(camera).invokePreviewCallback(frame);
        }
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals(guid, result.getStringExtra("qrcode"));

        // The scan result goes back to the login screen by hand, as in the country code test.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, result);
        waitUntil(() -> !app.getSharedPreferences("MySession", 0).getString("session", "").isEmpty());
        assertEquals("ASZ", app.getSharedPreferences("MySession", 0).getString("mySite", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownQrCodeIsInvalid() throws Exception {
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        login.findViewById(R.id.btn_login_by_QRCode).performClick();
        Intent scanIntent = shadowOf(login).getNextStartedActivity();
        // The scanner is skipped: a result with a code the backend never issued is delivered
        // directly and then rejected.
        shadowOf(login).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("qrcode", "no-such-guid"));
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(app.getString(R.string.login_note_invalid_qr_code), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraDeniedForGoodOffersSettings() {
        // No permission is granted here, so Robolectric records a permission request instead of a
        // started scanner.
        login.findViewById(R.id.btn_login_by_QRCode).performClick();
        // the permission is asked for, the scanner not opened
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(login).getNextStartedActivity().getAction());
        int requestCode = shadowOf(login).getLastRequestedPermission().requestCode;
        // The handler is called directly with a denial, as if the user refused; the dialog shown
        // then offers the app's settings on its negative button.
        login.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(login).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent opens this app's own details page.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    private void pressBack() {
        // Sends both halves of a key press, as a device delivers them.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backTwiceWithinTwoSecondsMovesTaskToBack() throws Exception {
        pressBack();
        assertEquals(app.getString(R.string.notice_app_will_close), ShadowToast.getTextOfLatestToast());
        // the app reads System.currentTimeMillis(), which Robolectric's clock does not drive
        Thread.sleep(2100);
        pressBack();
        // The second press came more than two seconds after the first, so it counts as a new first
        // press and warns again: two toasts.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(shadowOf(login).isTaskMovedToBack());
        // This press comes within two seconds of the last warning, so the task moves back while
        // the activity stays alive.
        pressBack();
        assertTrue(shadowOf(login).isTaskMovedToBack());
        assertFalse(login.isFinishing());
    }
}
