/*
 * Secondary web window used for pages outside the server host and for pages opened through the
 * bridge. startNewWebActivity passes the title and URL as a two-element string array, and onCreate
 * loads index 1 into its own WebView. This WebView has no HybridApp interface. The close button
 * finishes the screen, and Back steps through the page history before leaving.
 */
package fcm.awccoin.com.activity;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import fcm.awccoin.com.R;
import fcm.awccoin.com.comp.MyWebChromeClient;
import fcm.awccoin.com.comp.MyWebViewClient;

/**
 * 웹 새창 용 액티비티
 */
public class SubWebActivity extends BaseActivity implements View.OnClickListener {
    private WebView m_WebView;
    private FrameLayout m_flLoading;

    public static void startNewWebActivity(BaseActivity activity, String sTitle, String sUrl) {
        // Index 0 is the title and index 1 is the URL, which is the layout onCreate reads back.
        // The int parameter is always 0.
        activity.startPage(SubWebActivity.class, 0, new String[]{sTitle, sUrl});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subweb);

        m_WebView = findViewById(R.id.webView);
        m_flLoading = findViewById(R.id.fl_loading);

        String[] paramArray = getParamArray();
        String sTitle = paramArray[0];
        String sUrl = paramArray[1];

        // Web context debug - chrome://inspect (디버그 빌드만)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote inspection of page contents is turned on only when the app is built as
            // debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // 웹뷰 Setting
        m_WebView.getSettings().setJavaScriptEnabled(true);
        m_WebView.getSettings().setGeolocationEnabled(true);
        m_WebView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        m_WebView.getSettings().setDatabaseEnabled(true);
        m_WebView.getSettings().setDomStorageEnabled(true);
        m_WebView.getSettings().setAppCacheEnabled(true);
        m_WebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        m_WebView.setWebChromeClient(new MyWebChromeClient(this));
        m_WebView.setWebViewClient(new MyWebViewClient(this));
        m_WebView.loadUrl(sUrl);

        findViewById(R.id.ib_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ib_close)
            finish();
    }

    @Override
    public void showLoading(boolean bShow)
    {
        if(bShow)
            m_flLoading.setVisibility(View.VISIBLE);
        else
            m_flLoading.setVisibility(View.GONE);
    }

    /**
     * 안드로이드 Back 버튼 동작 (웹뷰 뒤로가기)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history, and the screen closes only when no earlier page
        // is left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && m_WebView.canGoBack()) {
            m_WebView.goBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
