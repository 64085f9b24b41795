/*
 * Keeps string values in the private "global_store" SharedPreferences. The store is opened lazily
 * on first use through the application context from ibrD, then kept in a static field. save writes
 * synchronously with commit; get returns "" for any key never saved.
 */
package fcm.awccoin.com.util;

import android.content.Context;
import android.content.SharedPreferences;

import fcm.awccoin.com.ibrD;

public class SimpleStore {

	//----------------------------------------------------------------------------------------
	private static SharedPreferences m_Pref = null;
	//----------------------------------------------------------------------------------------
	private static void open()
	{
		// Each public method calls open first, so m_Pref is non-null before it is used.
		if( m_Pref == null )
			m_Pref = ibrD.getAppContext().getSharedPreferences( "global_store", Context.MODE_PRIVATE );
	}
	//----------------------------------------------------------------------------------------
	public static void save( String key, String value)
	{
		open();
		SharedPreferences.Editor edit = m_Pref.edit();		// 수정모드
		edit.putString( key, value);						// 값 넣기
		edit.commit();										// 최종 커밋
	}
	//----------------------------------------------------------------------------------------
	public static String get( String key)
	{
		open();
		String value = m_Pref.getString( key, "");

		if( value == "" )
			return value;

		return value;
	}

}
