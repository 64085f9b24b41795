/*
 * Wraps android.util.Log under one fixed tag and prints debug lines, error lines and exception
 * stack traces only while Const.SHOW_LOG is true.
 */
package fcm.awccoin.com.util;

import android.util.Log;

import fcm.awccoin.com.Const;

/**
 * 디버깅 로그 (Const.SHOW_LOG 일 때만 출력)
 */
public class Trace {

	private static final String TAG = "ibr";

	public static void d( String msg ) {
		if( Const.SHOW_LOG )
			Log.d( TAG, msg );
	}

	public static void e( String msg ) {
		if( Const.SHOW_LOG )
			Log.e( TAG, msg );
	}

	public static void e( Exception e ) {
		if( Const.SHOW_LOG )
			Log.e( TAG, e.toString(), e );
	}

}
