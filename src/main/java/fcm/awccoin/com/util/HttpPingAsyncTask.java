/*
 * Sends one GET on a background thread to the URL given as the task's first argument, and yields
 * only the HTTP status code, or -1 after an IOException.
 */
package fcm.awccoin.com.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 서버 API 호출 (GET), 응답 코드만 확인한다
 */
public class HttpPingAsyncTask extends AsyncTask<String, Void, Integer> {

	@Override
	protected Integer doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setRequestMethod("GET");
			int code = connection.getResponseCode();
			Trace.d(">> ping " + params[0] + " = " + code);
			return code;
		} catch (IOException e) {
			Trace.e(e);
		} finally {
			if( connection != null )
				connection.disconnect();
		}
		// Reached only after an IOException was logged; by now the finally block has disconnected
		// the connection.
		return -1;
	}

}
