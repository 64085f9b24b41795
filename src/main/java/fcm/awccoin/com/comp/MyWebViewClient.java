/*
 * Routes WebView navigation for a BaseActivity. Links starting with tel:, sms: or intent: go to
 * other apps through the activity, and any other URL is loaded back into the same WebView.
 * shouldOverrideUrlLoading asks checkExternal first and loads in place only when checkExternal
 * returns false. In every case it returns true, so the WebView never handles a URL on its own. Any
 * SSL certificate error cancels the load.
 */
package fcm.awccoin.com.comp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

import fcm.awccoin.com.activity.BaseActivity;
import fcm.awccoin.com.util.Trace;

public class MyWebViewClient extends WebViewClient {

	/**
	 * Serves as the Context for permission checks, package lookups and dialogs, and starts every
	 * outgoing Intent; it is set once by the constructor.
	 */
	private BaseActivity mActivity = null;

	enum RESULT { NO_HANDLE, TRUE, FALSE }

	public MyWebViewClient( BaseActivity activity ){
		mActivity = activity;
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// Cancelling means a page with any certificate error never loads, and no prompt is shown
		// to the user.
		handler.cancel();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Trace.e("url = " + url);

		// External schemes are consumed here; for example, "tel:0101234" starts a call and the
		// WebView stays on its current page.
		if(checkExternal(url)){
			return true;
		}
		view.loadUrl(url);
		return true;
	}

	private void startActivity( Intent intent ){
		mActivity.startActivity(intent);
	}

	private boolean checkExternal(String url){
		if (url.startsWith("tel:")) {
			Intent call_phone = new Intent(Intent.ACTION_CALL);
			call_phone.setData(Uri.parse(url));
			// Without the CALL_PHONE grant the link is still reported as handled, so nothing is
			// dialed and nothing loads.
			if( ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED )
				return true;
			startActivity(call_phone);
			return true;
		}
		else if (url.startsWith("sms:")) {
			Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			startActivity(i);
			return true;
		}
		else if (url.startsWith("intent:")) {
			try {
				// Intent.parseUri can throw on a malformed "intent:" string; the catch logs it,
				// and the link still counts as handled.
				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				// The BROWSABLE category and the cleared component and selector stop the parsed
				// intent from naming a specific target component, so the system resolves it among
				// browsable activities.
				intent.setComponent(null);
				intent.setSelector(null);
				startActivity(intent);
			}catch (Exception e){
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	private boolean isPackageInstalled( String pkgName ){
		try{
			// A missing package shows up as NameNotFoundException from getPackageInfo, which maps
			// to false.
			mActivity.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES );
			return true;
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		return false;
	}

	private void showAlert( String msg, String yes, DialogInterface.OnClickListener yesListener, String no, DialogInterface.OnClickListener nolistener ){
		AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
		alert.setMessage(msg);
		alert.setPositiveButton(yes, yesListener);
		alert.setNegativeButton(no, nolistener);
		alert.show();
	}

}
