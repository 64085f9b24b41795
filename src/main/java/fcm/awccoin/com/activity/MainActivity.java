/*
 * Main hybrid screen. It hosts a WebView that loads the server wallet page or a URL handed in at
 * launch, by new intent or from a QR scan. URLs on the server's host load in place, and all others
 * open in SubWebActivity. Pages call native code through the HybridApp bridge to scan a QR code,
 * open a new window, register the push token with the server, or run fingerprint authentication.
 * Biometric availability is checked once in onCreate and kept in result_error. runFinger later
 * reports that value to the server and only opens the prompt when it is 1.
 */
package fcm.awccoin.com.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import fcm.awccoin.com.Const;
import fcm.awccoin.com.R;
import fcm.awccoin.com.comp.MyWebChromeClient;
import fcm.awccoin.com.comp.MyWebViewClient;
import fcm.awccoin.com.util.HttpPingAsyncTask;
import fcm.awccoin.com.util.PermissionUtil;
import fcm.awccoin.com.util.SimpleStore;
import fcm.awccoin.com.util.Trace;

import java.util.concurrent.Executor;

public class MainActivity extends BaseActivity {
    ProgressDialog mProgress;
    private WebView m_WebView;
    private MyWebChromeClient m_WebChromeClient;
    private FrameLayout m_flLoading;
    /**
     * Set by the first Back press and cleared 2000 ms later by m_Handler. A second press while it
     * is true closes the screen.
     */
    private boolean m_bExitFlag = false;
    private boolean m_bSendToken = false;
    /**
     * Kept so the anonymous callbacks below have a Context for their toasts.
     */
    final Activity activity = this;

    // 백버튼 2초안에 두번 누름을 체크하기 위한 핸들러
    private Handler m_Handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            // Only message 0, which onKeyDown sends with a delay, clears the exit flag.
            if(msg.what == 0)
                m_bExitFlag = false;
        }
    };

    private Handler handler = new Handler();
    /**
     * This Handler is created with the main looper while the activity is constructed, so this
     * executor runs the BiometricPrompt callbacks on the UI thread.
     */
    private Executor executor = new Executor() {
        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };
    /**
     * Stays 0 when canAuthenticate returns a code the switch does not list. Values 1 to 4 stand
     * for success, no hardware, hardware unavailable and none enrolled, and runFinger sends the
     * same number as fingerStatus.
     */
    private int result_error =0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BiometricManager biometricManager = BiometricManager.from(this);

        int result = biometricManager.canAuthenticate();
        switch (result) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                // 앱은 생체 인식으로 인증할 수 있다.
                result_error = 1;
                Log.e("ibr", "앱은 생체 인식으로 인증할 수 있다.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                // 이 장치에서 사용할 수 있는 생체 인식 기능 없습니다.
                result_error = 2;
                Log.e("ibr", "No biometric features available on this device.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                // 이 장치에서 사용할 수 있는 생체 인식 기능 없습니다.
                result_error = 3;
                Log.e("ibr", "이 장치에서 사용할 수 있는 생체 인식 기능 없습니다.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                // 사용자가 자신의 계정에 생체 인식 인증 정보를 연결하지 않았습니다.
                result_error =4;
                Log.e("ibr", "사용자가 자신의 계정에 생체 인식 인증 정보를 연결하지 않았습니다.");
                break;
        }
        Log.e("ibr",String.valueOf(result_error));

        // This is the url that IntroActivity forwards and may be null.
        String url = getParamStr();

        m_WebView = findViewById(R.id.webView);
        m_flLoading = findViewById(R.id.fl_loading);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop, cookies are kept through CookieSyncManager. onResume and onPause
            // start and stop its sync.
            CookieSyncManager.createInstance(this);
        }

        // 웹뷰 Setting & Load
        m_WebView.getSettings().setJavaScriptEnabled(true);
        m_WebView.getSettings().setGeolocationEnabled(true);
        m_WebView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        m_WebView.getSettings().setDatabaseEnabled(true);
        m_WebView.getSettings().setDomStorageEnabled(true);
        m_WebView.getSettings().setAppCacheEnabled(true);
        m_WebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // 캐시 할게 있으면 하고 없으면 서버에서 로딩해라.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Pages loaded over https may not load http sub-resources.
            m_WebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            cm.setAcceptThirdPartyCookies(m_WebView, true);
        }

        String szUA = m_WebView.getSettings().getUserAgentString();
        // Every request then carries the " Android_APP" suffix, which server pages can match to
        // tell they are running inside the app.
        m_WebView.getSettings().setUserAgentString(szUA + " Android_APP");

        // Page scripts reach the JavascriptBridge methods through the global name HybridApp.
        m_WebView.addJavascriptInterface(new JavascriptBridge(), "HybridApp");

        m_WebView.setWebChromeClient(m_WebChromeClient = new MyWebChromeClient(this));
        m_WebView.setWebViewClient(new MyWebViewClient(this));
        // setWebViewClient replaces any earlier client, so this subclass is the one in effect. On
        // a load error it shows the description in a toast and dismisses mProgress when it is
        // showing.
        m_WebView.setWebViewClient(new MyWebViewClient(this){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, "Loading Error"+description, Toast.LENGTH_SHORT).show();
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
            }
        });

        // clearCache(true) also removes cached files on disk, so the first page is fetched fresh.
        // Clearing history keeps the WebView's back list empty.
        m_WebView.clearCache(true);
        m_WebView.clearHistory();

        if(url != null && url.length() > 5) {
            loadPageUrl(url);
        }
        else {
            // 초기 페이지 로딩
            m_WebView.loadUrl(Const.WEB_URL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The activity is reused through CLEAR_TOP and SINGLE_TOP, so the new URL is read from
        // this intent, because getIntent() still returns the first one. Short or missing URLs
        // leave the current page unchanged.
        String url = intent.getStringExtra(EX_PARAM_STR);
        if(url != null && url.length() > 5) {
            loadPageUrl(url);
        }
    }

    /**
     * 서버 도메인의 페이지는 메인 웹뷰에서, 그 외의 주소는 새창에서 연다
     */
    private void loadPageUrl(String url) {
        // isAppUrl decides the target. Anything that is not http or https on the server host,
        // including other schemes, opens in SubWebActivity with an empty title.
        if (isAppUrl(url)) {
            m_WebView.loadUrl(url);
        }
        else {
            SubWebActivity.startNewWebActivity(this, "", url);
        }
    }

    private boolean isAppUrl(String url) {
        if (url == null) {
            return false;
        }
        // The URL is trimmed before parsing, so surrounding spaces from a scan or a page do not
        // change the result.
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        String host = Uri.parse(Const.DOMEIN).getHost();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host != null && host.equalsIgnoreCase(uri.getHost());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void showLoading(boolean bShow)
    {
        if(bShow)
            m_flLoading.setVisibility(View.VISIBLE);
        else
            m_flLoading.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful QR scan is handled. A cancelled scan or any other request code is
        // ignored.
        if(requestCode == ScannerActivity.REQUEST_QRCODE && resultCode == Activity.RESULT_OK) {
            String url = data.getStringExtra("result");
            Trace.d("++ url=" + url);
            loadPageUrl(url);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int res = PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        // This continues runQRScanner when the camera permission had to be requested first. The
        // scanner opens only when PermissionUtil reports 0 for the camera request.
        if(res == 0 && "android.permission.CAMERA".equals(permissions[0])) {

            ScannerActivity.startActivityForResult(this);
        }
    }

    /**
     * 안드로이드 Back 버튼 동작 (2초 안에 두번 누르면 종료)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(m_bExitFlag == false) {
                Toast.makeText(MainActivity.this, R.string.msg_exit, Toast.LENGTH_SHORT).show();
                m_bExitFlag = true;
                m_Handler.sendEmptyMessageDelayed(0, 2000);
                // Returns without calling super, so this first press only shows the toast and arms
                // the flag.
                return false;
            }
            // This is a second press within 2000 ms of the first.
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    private boolean requestPermissionCamera() {
        // 카메라 퍼미션 체크
        String[] permissions = {
                Manifest.permission.CAMERA
        };
        // A true result means the camera permission is already held. Otherwise the answer arrives
        // later in onRequestPermissionsResult.
        return PermissionUtil.checkAndRequestPermissions(this, permissions);
    }

    /**
     * WEB 클라이언트에서 호출하는 메소드들 객체
     */
    private class JavascriptBridge {
        @JavascriptInterface
        public void runQRScanner(String type) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(requestPermissionCamera()) {
                        ScannerActivity.startActivityForResult(MainActivity.this);
                    }
                }
            });
        }

        @JavascriptInterface
        public void openNewWindow(String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Trace.e("++ new=" + url);
                    SubWebActivity.startNewWebActivity(MainActivity.this, "", url);
                }
            });
        }

        @JavascriptInterface
        public void tokenRegister(String c_id) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String token = SimpleStore.get(Const.FB_TOKEN);

                    // 웹에 푸시 고유 토큰 전달 및 쿠키 쓰기
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setCookie(Const.DOMEIN, Const.FB_TOKEN + "=" + token);

                    Trace.e("++ new=" + c_id);
                    new HttpPingAsyncTask().execute(Const.TOKEN_REG_ULR+"?token="+token+"&"+"c_id="+c_id);
                }
            });
        }

        @JavascriptInterface
        public void runFinger(String mb_id) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new HttpPingAsyncTask().execute(Const.DOMEIN + "api/put_finger_status.php"+"?mb_id="+mb_id+"&"+"fingerStatus="+"0");
                    new HttpPingAsyncTask().execute(Const.DOMEIN + "api/put_finger_result.php"+"?mb_id="+mb_id+"&"+"fingerResult="+"0");
                    if (result_error == 1){
                        new HttpPingAsyncTask().execute(Const.DOMEIN + "api/put_finger_status.php"+"?mb_id="+mb_id+"&"+"fingerStatus="+"1");
                        runFingerprint(mb_id);
                    }
                    else if (result_error == 2){
                        new HttpPingAsyncTask().execute(Const.DOMEIN + "api/put_finger_status.php"+"?mb_id="+mb_id+"&"+"fingerStatus="+"2");
                        Toast.makeText(
                                activity,
                                "이 장치에서 사용할 수 있는 생체 인식 기능이 없습니다.",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (result_error == 3){
                        new HttpPingAsyncTask().execute(Const.DOMEIN + "api/put_finger_status.php"+"?mb_id="+mb_id+"&"+"fingerStatus="+"3");
                        Toast.makeText(
                                activity,
                                "이 장치에서 사용할 수 있는 생체 인식 기능이 없습니다.",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (result_error == 4){
                        new HttpPingAsyncTask().execute(Const.DOMEIN + "api/put_finger_status.php"+"?mb_id="+mb_id+"&"+"fingerStatus="+"4");
                        Toast.makeText(
                                activity,
                                "사용자가 자신의 계정에 생체 인식 인증 정보를 연결하지 않았습니다.",
                                Toast.LENGTH_LONG
                        ).show();
                    }


                }
            });
        }
    }//JavascriptBridge
    /**
     * Shows the biometric prompt for mb_id and reports each outcome to the server as fingerResult.
     * The callbacks run on the UI thread through executor.
     */
    private void runFingerprint(String mb_id){
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("생체보안인증") // 정보 표시 제목
                .setDescription("") // 설명
                .setSubtitle("지문을 인지해주세요") // 서브 제목 표시
                .setNegativeButtonText("취소하기") // 생체 프롬프트에 부정형 값이 있는 경우 부정형 프롬프트의 레이블 설정
                .build();

        // 생체 인증 호출
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // fingerResult 3 is sent for errors that end the prompt, which with
                // BiometricPrompt include the user pressing the negative button.
                new HttpPingAsyncTask().execute(Const.DOMEIN + "api/put_finger_result.php"+"?mb_id="+mb_id+"&"+"fingerResult="+"3");
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                new HttpPingAsyncTask().execute(Const.DOMEIN + "api/put_finger_result.php"+"?mb_id="+mb_id+"&"+"fingerResult="+"1");
                super.onAuthenticationSucceeded(result);
            }

            @Override
            public void onAuthenticationFailed() {
                // fingerResult 2 is sent for a non-matching attempt. The prompt stays open, so a
                // later success or error can still report 1 or 3.
                new HttpPingAsyncTask().execute(Const.DOMEIN + "api/put_finger_result.php"+"?mb_id="+mb_id+"&"+"fingerResult="+"2");
                super.onAuthenticationFailed();
            }
        });
        biometricPrompt.authenticate(promptInfo);
    }

}
