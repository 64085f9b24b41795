/*
 * Robolectric tests of the main wallet screen and the screens it opens. Each test starts the app
 * the way it really starts: the launcher with every permission granted, then the MainActivity it
 * opens. The tests cover WebView settings, link handling, exiting with back, the QR scanner round
 * trip, the sub window and the HybridApp bridge calls. One local HTTPS server, started once for
 * the class and reached through the JVM proxy settings, records what the bridge sends. await and
 * awaitKept poll that server while idling the main looper, because those requests finish
 * asynchronously.
 */
package fcm.awccoin.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import coinwallet.WalletServer;
import fcm.awccoin.com.activity.BaseActivity;
import fcm.awccoin.com.activity.MainActivity;
import fcm.awccoin.com.activity.ScannerActivity;
import fcm.awccoin.com.activity.SubWebActivity;
import fcm.awccoin.com.service.MyFirebaseMessagingService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Counts as the app's own site because it lies under Const.DOMEIN; OTHER_URL lies outside it.
     */
    private static final String OWN_URL = Const.DOMEIN + "wallet/pay.php";
    private static final String OTHER_URL = "https://other.example/page";
    /**
     * Shared by all tests, so values kept under one id build up; each test uses its own ids (c1,
     * m1 to m6) to stay apart.
     */
    private static WalletServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new WalletServer(0);
        // Points this JVM's https.proxyHost and https.proxyPort at the server's tunnel and trusts
        // its certificate, so the app's own HTTPS URLs reach it.
        server.proxyThisJvm();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** The app's start: the launcher with all permissions granted, followed to the screen it opens. */
    static ActivityController<MainActivity> startMain(String pushedUrl) throws Exception {
        // Granting first makes the intro skip the permission request and start MainActivity at
        // once, as IntroActivityTest.alreadyGrantedOpensMainAtOnce shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(IntroActivityTest.PERMISSIONS);
        Activity intro = IntroActivityTest.launch(pushedUrl);
        // MainActivity is built from the very intent the intro started, so it gets the same extras
        // a real start would pass.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity()).setup();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static void bridge(Activity activity, String name, String arg) throws Exception {
        // Looks up the object registered as "HybridApp" and calls the named one-String method by
        // reflection, like page script would.
        Launch.callBridge(shadowOf(webView(activity)).getJavascriptInterface("HybridApp"), name, arg);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s; each round idles the main looper so posted
        // callbacks run, and the check after the loop fails if time ran out.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void awaitKept(String api, String id, String... values) throws InterruptedException {
        // Waits only until enough values have arrived, then compares the whole list, so extra
        // values or a wrong order still fail.
        await(() -> server.kept(api, id).size() >= values.length);
        assertEquals(List.of(values), server.kept(api, id));
    }

    private static Intent nextStarted(Activity activity) {
        // Each call consumes one recorded start and returns null when there is none, so a null
        // result proves nothing else was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void walletPageSetsUpWebViewAndLoadsServerUrl() throws Exception {
        MainActivity main = startMain(null).get();
        WebView webView = webView(main);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // The app keeps the default user agent and appends " Android_APP" to it.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" Android_APP"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertNotNull(shadowOf(webView).getJavascriptInterface("HybridApp"));
        assertEquals(Const.WEB_URL, shadowOf(webView).getLastLoadedUrl());
        // The start URL must be HTTPS, and with mixed content never allowed, plain-HTTP parts of
        // the page are not loaded.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void passedUrlLoadsHereWhenOwnElseInNewWindow() throws Exception {
        ActivityController<MainActivity> controller = startMain(OWN_URL);
        MainActivity main = controller.get();
        assertEquals(OWN_URL, shadowOf(webView(main)).getLastLoadedUrl());

        // A new intent while running: an outside URL does not replace the current page but goes to
        // SubWebActivity.
        controller.newIntent(new Intent().putExtra(BaseActivity.EX_PARAM_STR, OTHER_URL));
        Intent sub = nextStarted(main);
        assertEquals(SubWebActivity.class.getName(), sub.getComponent().getClassName());
        // The sub window takes a two-element array with the URL as its second element.
        assertArrayEquals(new String[]{"", OTHER_URL}, sub.getStringArrayExtra(BaseActivity.EX_PARAM_STR));
        assertEquals(OWN_URL, shadowOf(webView(main)).getLastLoadedUrl());
    }

    @Test
    public void loadingOverlayFollowsPageProgressOnBothWebViews() throws Exception {
        MainActivity main = startMain(null).get();
        // The bridge is the way to get a SubWebActivity intent here; the activity is then built
        // from it.
        bridge(main, "openNewWindow", OTHER_URL);
        Activity sub = Robolectric.buildActivity(SubWebActivity.class, nextStarted(main)).setup().get();
        for (Activity activity : new Activity[]{main, sub}) {
            View loading = activity.findViewById(R.id.fl_loading);
            // Progress 30 is below 100 so the overlay shows, and 100 hides it; both screens must
            // behave the same.
            shadowOf(webView(activity)).getWebChromeClient().onProgressChanged(webView(activity), 30);
            assertEquals(View.VISIBLE, loading.getVisibility());
            shadowOf(webView(activity)).getWebChromeClient().onProgressChanged(webView(activity), 100);
            assertEquals(View.GONE, loading.getVisibility());
        }
    }

    @Test
    public void loadErrorShowsToast() throws Exception {
        MainActivity main = startMain(null).get();
        shadowOf(webView(main)).getWebViewClient().onReceivedError(webView(main), -2, "net::ERR_NAME_NOT_RESOLVED", Const.WEB_URL);
        // The toast joins a fixed prefix and the error description with no separator between them.
        assertEquals("Loading Errornet::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOpenTheirAppsOrLoadInPlace() throws Exception {
        MainActivity main = startMain(null).get();
        WebView webView = webView(main);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A tel: link is consumed and started as a direct call while CALL_PHONE is granted.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0212345678"));
        assertEquals(Intent.ACTION_CALL, nextStarted(main).getAction());
        // Denied after the first call, so the same link is still consumed but starts nothing.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0212345678"));
        assertNull(nextStarted(main));

        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:0212345678"));
        assertEquals(Intent.ACTION_SENDTO, nextStarted(main).getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://details?id=x#Intent;scheme=market;package=com.android.vending;end"));
        Intent view = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=x", view.getDataString());
        assertEquals("com.android.vending", view.getPackage());

        // An own link is also consumed, but it loads in this WebView and starts no other screen.
        assertTrue(client.shouldOverrideUrlLoading(webView, OWN_URL));
        assertEquals(OWN_URL, shadowOf(webView).getLastLoadedUrl());
        assertNull(nextStarted(main));

        boolean[] cancelled = {false};
        // The handler records cancel, and the test checks it is called, so a page with a
        // certificate error is never loaded; a null SslError is enough here.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity main = startMain(null).get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first back only warns with a toast and keeps the screen open.
        assertEquals(main.getString(R.string.msg_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // Letting two seconds pass ends the window, so the next back counts as a first press again
        // and shows a second toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());

        // A back within two seconds of the last one finishes the screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void qrScanAsksCameraThenScannedCodeLoads() throws Exception {
        MainActivity main = startMain(null).get();
        // With the camera denied, runQRScanner must request it before it scans.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        bridge(main, "runQRScanner", "qr");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Clears the permission dialog's recorded start, so later checks see only the scanner.
        shadowOf(main).getNextStartedActivityForResult();
        // Empty arrays stand for a cancelled answer, which must start nothing.
        main.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]); // a cancelled answer

        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // Granting starts the scanner for a result under REQUEST_QRCODE.
        assertEquals(ScannerActivity.REQUEST_QRCODE, scan.requestCode);

        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
        // The code is padded with spaces; the loaded URL below has none, so the scanned text is
        // trimmed on its way.
        scanner.handleResult(new Result(" " + OWN_URL + " ", null, null, BarcodeFormat.QR_CODE));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertTrue(scanner.isFinishing());
        // The scanner's result intent is handed back to main as the system would deliver it.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals(OWN_URL, shadowOf(webView(main)).getLastLoadedUrl());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge(main, "runQRScanner", "qr");
        // With the camera already granted, the scanner starts at once without a request.
        assertEquals(ScannerActivity.REQUEST_QRCODE, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void scannerCancelsOtherFormatsAndBack() {
        // Built with no intent, so the scanner does not depend on extras from MainActivity.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        scanner.handleResult(new Result("9780201379624", null, null, BarcodeFormat.EAN_13));
        // Any format other than QR code cancels the result, shows the toast below and finishes the
        // scanner.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertEquals("잘못된 코드입니다. 다시 스캔바랍니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());

        scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // Back out of the scanner also returns RESULT_CANCELED.
        scanner.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void newWindowLoadsGoesBackAndCloses() throws Exception {
        MainActivity main = startMain(null).get();
        bridge(main, "openNewWindow", OTHER_URL);
        SubWebActivity sub = Robolectric.buildActivity(SubWebActivity.class, nextStarted(main)).setup().get();
        WebView webView = webView(sub);
        assertEquals(OTHER_URL, shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).pushEntryToHistory(OTHER_URL);
        // Two history entries make going back possible, so back steps back once instead of closing
        // the window.
        shadowOf(webView).pushEntryToHistory(OTHER_URL + "/2");
        sub.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(sub.isFinishing());

        // The close button finishes the sub window whatever its history.
        sub.findViewById(R.id.ib_close).performClick();
        assertTrue(sub.isFinishing());
    }

    @Test
    public void tokenRegisterSetsCookieAndReachesServer() throws Exception {
        // A token is received before the screen starts, so tokenRegister has one to send.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("tok-1");
        MainActivity main = startMain(null).get();
        bridge(main, "tokenRegister", "c1");
        // The token is also set as a cookie on the own domain, where pages can read it.
        assertTrue(CookieManager.getInstance().getCookie(Const.DOMEIN).contains("token=tok-1"));
        // The server keeps each value under the API name and the id the bridge call was given.
        awaitKept("api_token_reg", "c1", "tok-1");
    }

    @Test
    public void fingerprintCheckSendsStatusByDeviceAnswer() throws Exception {
        MainActivity main = startMain(null).get();
        bridge(main, "runFinger", "m1");
        // On the default device the status goes 0 then 1, and the result goes 0 before the prompt
        // opens.
        awaitKept("put_finger_status", "m1", "0", "1");
        awaitKept("put_finger_result", "m1", "0");
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));

        String noHardware = "이 장치에서 사용할 수 있는 생체 인식 기능이 없습니다.";
        // Each row holds the id suffix, which is also the status sent, then the device answer and
        // the expected toast.
        String[][] cases = {
                {"2", String.valueOf(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE), noHardware},
                {"3", String.valueOf(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE), noHardware},
                {"4", String.valueOf(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED), "사용자가 자신의 계정에 생체 인식 인증 정보를 연결하지 않았습니다."}};
        for (String[] c : cases) {
            ShadowBiometricManager shadow = Shadow.extract(main.getSystemService(BiometricManager.class));
            // Makes the biometric check report that row's error code for the screen started next.
            shadow.setAuthenticatorType(Integer.parseInt(c[1]));
            // A new screen for each case, so nothing carries over from the one before.
            MainActivity other = startMain(null).get();
            bridge(other, "runFinger", "m" + c[0]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // The status goes 0 then the row's code, and no prompt fragment is added.
            awaitKept("put_finger_status", "m" + c[0], "0", c[0]);
            assertNull(other.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        }
    }

    @Test
    public void fingerprintPromptAnswersReachServer() throws Exception {
        MainActivity main = startMain(null).get();
        bridge(main, "runFinger", "m5");
        await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A failed attempt adds result 2 while the prompt stays open.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        awaitKept("put_finger_result", "m5", "0", "2");
        // An error ends the session and adds result 3 after the earlier ones.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE, "error");
        awaitKept("put_finger_result", "m5", "0", "2", "3");

        bridge(main, "runFinger", "m6");
        await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A fresh prompt under another id; success adds result 1 after the 0 sent at start.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        awaitKept("put_finger_result", "m6", "0", "1");
    }
}
