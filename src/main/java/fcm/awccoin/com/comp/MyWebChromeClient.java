/*
 * Drives a BaseActivity's loading overlay from WebView page progress: any value below 100 shows
 * it, and 100 hides it.
 */
package fcm.awccoin.com.comp;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import fcm.awccoin.com.activity.BaseActivity;

public class MyWebChromeClient extends WebChromeClient {

	/**
	 * Set once by the constructor; onProgressChanged assumes it is not null.
	 */
	private BaseActivity mActivity = null;

	public MyWebChromeClient( BaseActivity activity ){
		mActivity = activity;
	}

	// 페이지 로딩 중에는 로딩 화면을 보여주고, 완료되면 숨긴다
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		mActivity.showLoading(newProgress < 100);
	}

}
