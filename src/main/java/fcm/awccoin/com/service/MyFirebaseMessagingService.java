/*
 * Turns each incoming Firebase message that carries a notification part into a system notification
 * whose tap opens IntroActivity, optionally with a URL extra. It also stores each new registration
 * token in SimpleStore. Messages without a notification part produce nothing here.
 */
package fcm.awccoin.com.service;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fcm.awccoin.com.Const;
import fcm.awccoin.com.activity.IntroActivity;
import fcm.awccoin.com.util.SimpleStore;
import fcm.awccoin.com.util.Trace;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		if( remoteMessage.getNotification() != null){
			String title = remoteMessage.getNotification().getTitle();
			String body = remoteMessage.getNotification().getBody();

			String url = null, imageUrl = null;
			Trace.d( ">> onMessageReceived=" + url );
			Map<String, String> map = remoteMessage.getData();
			if( map != null ){
				imageUrl = map.get("image");
				// Values shorter than five characters, such as "" or "x", are treated as absent,
				// so no picture is fetched for them.
				if( imageUrl != null && imageUrl.length() < 5 )
					imageUrl = null;
				Trace.d( ">> imageUrl=" + imageUrl );

				url = map.get("url");
				if( url != null && url.length() < 5 )
					url = null;
			}

			Intent i = new Intent(this, IntroActivity.class);
			// With CLEAR_TOP plus SINGLE_TOP, an existing IntroActivity is reused and receives
			// this intent, instead of a new copy being stacked.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if( url != null )
				i.putExtra( Const.PARAM_URL, url);

			PushManager.showNotification(this, title, body, imageUrl, i);
		}
	}

	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		Trace.e( "NEW_TOKEN : " + s );
		// Stored under Const.FB_TOKEN, overwriting any earlier token.
		SimpleStore.save(Const.FB_TOKEN, s);
	}

}
