/*
 * Shows a two-button alert dialog with the given message, labels and listeners. Because it is not
 * cancelable, neither back nor an outside touch closes it, so the user has to pick one of the two
 * buttons.
 */
package fcm.awccoin.com.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MessagePopup {

	public static void show( Context c, String msg, String yes, DialogInterface.OnClickListener yesListener, String no, DialogInterface.OnClickListener noListener ) {

		// 다이얼로그 생성
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);

		// AlertDialog 셋팅
		alertDialogBuilder
			.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton(yes, yesListener)
			.setNegativeButton(no, noListener );

		// 다이얼로그 생성
		AlertDialog alertDialog = alertDialogBuilder.create();

		// 다이얼로그 보여주기
		alertDialog.show();
	}

}
