/*
 * Builds and posts notifications on the "push" channel, optionally with a large picture downloaded
 * first. showNotification picks the path: with a non-empty picture URL, an AsyncTask fetches the
 * bitmap off the main thread and posts from onPostExecute; otherwise __sendNotification posts at
 * once. On Android O and later the builder names the "push" channel, so createChannel, which also
 * places that channel in a "System" group, has to run before posting.
 */
package fcm.awccoin.com.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;

import fcm.awccoin.com.R;
import fcm.awccoin.com.util.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PushManager {

	private static final String GROUP_TED_PARK = "System";
	private static final String CHANNEL = "push";

	// 채널 생성
	public static void createChannel(Context c) {
		// 그룹을 만들고 시스템에 그룹 등록
		NotificationChannelGroup channelGroup = new NotificationChannelGroup(GROUP_TED_PARK, GROUP_TED_PARK);
		// The group is registered first so the channel below can reference it through setGroup.
		getManager(c).createNotificationChannelGroup(channelGroup);

		// 알림 채널 생성
		NotificationChannel channelMessage = new NotificationChannel(CHANNEL, "알림", NotificationManager.IMPORTANCE_DEFAULT);
		channelMessage.setGroup(GROUP_TED_PARK);
		channelMessage.setLightColor(Color.GREEN);
		channelMessage.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		getManager(c).createNotificationChannel(channelMessage);
	}

	private static NotificationManager getManager(Context c){
		return (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// 채널 삭제
	public static void deleteChannel(Context c) {
		getManager(c).deleteNotificationChannel(CHANNEL);
	}

	private static void __sendNotification(Context c, String title, String body, Bitmap bmp, Intent target) {
		Trace.d(">> sendNotification " + title);
		Notification.Builder builder = null;
		// The channel-aware builder exists only from API 26; older devices use the legacy
		// constructor, which has no channel.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			builder = new Notification.Builder(c, CHANNEL);
		else
			builder = new Notification.Builder(c);


		builder.setContentTitle(title)
			.setContentText(body)
			.setSmallIcon(R.mipmap.ic_launcher)
			.setAutoCancel(true);

		// Without a bitmap, whether there was no URL or the download failed, the notification
		// shows only title and text.
		if( bmp != null ){
			builder.setStyle(new Notification.BigPictureStyle()
				.bigPicture(bmp)
				.setBigContentTitle(title)
				.setSummaryText(body));
		}

		// The current time cast to int serves as the request code here and as the notification id
		// below, so separate calls normally get separate PendingIntents and do not replace each
		// other's notifications. FLAG_ONE_SHOT lets the intent fire only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(c.getApplicationContext(), (int) System.currentTimeMillis(), target, PendingIntent.FLAG_ONE_SHOT);
		builder.setContentIntent(pendingIntent);

		Notification notification = builder.build();

		getManager(c).notify((int) System.currentTimeMillis(), notification);
	}

	public static void showNotification(Context c, String title, String msg, String pictureUrl, Intent target) {
		if( pictureUrl != null && pictureUrl.length() > 0 ) {
			// Posting waits until the download ends, so the notification appears only after the
			// fetch, whether it succeeded or not.
			new generatePictureStyleNotification(c, title, msg, pictureUrl, target).execute();
		}else{
			__sendNotification(c, title, msg, null, target);
		}
	}

	private static class generatePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {

		private Context mContext;
		private String title, message, imageUrl;
		private Intent target;

		public generatePictureStyleNotification(Context context, String title, String message, String imageUrl, Intent target) {
			super();
			this.mContext = context;
			this.title = title;
			this.message = message;
			this.imageUrl = imageUrl;
			this.target = target;
		}

		/**
		 * Returns the decoded bitmap, or null when the URL is malformed, the connection fails or
		 * the stream cannot be decoded; any opened connection is disconnected in the finally
		 * block.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			InputStream in;
			HttpURLConnection connection = null;
			Trace.d(">> doInBackground " + imageUrl);
			try {
				URL url = new URL(this.imageUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				in = connection.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				return bitmap;
			}catch(MalformedURLException e){
				Trace.e(e);
			}catch(IOException e){
				Trace.e(e);
			}finally{
				if( connection != null )
					connection.disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			Trace.d(">> onPostExecute result = " + result);
			// Runs on the main thread and posts even when result is null, which gives a text-only
			// notification.
			__sendNotification(mContext, title, message, result, target);
		}

	}

}
