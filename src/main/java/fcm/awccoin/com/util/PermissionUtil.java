package fcm.awccoin.com.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 런타임 퍼미션 요청 및 결과 판정
 */
public class PermissionUtil {

	public static final int REQUEST_PERMISSIONS = 1000;

	// 모두 허용되어 있으면 true, 아니면 허용되지 않은 퍼미션을 요청하고 false
	public static boolean checkAndRequestPermissions( Activity activity, String[] permissions ) {
		List<String> needed = new ArrayList<>();
		for( String permission : permissions ) {
			if( ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED )
				needed.add(permission);
		}
		if( needed.isEmpty() )
			return true;

		ActivityCompat.requestPermissions(activity, needed.toArray(new String[0]), REQUEST_PERMISSIONS);
		return false;
	}

	// 0: 모두 허용, 1: 거부 (다시 요청 가능), 2: 거부 (다시 묻지 않음), -1: 다른 요청이거나 취소됨
	public static int onRequestPermissionsResult( Activity activity, int requestCode, String[] permissions, int[] grantResults ) {
		if( requestCode != REQUEST_PERMISSIONS || grantResults.length == 0 )
			return -1;

		int res = 0;
		for( int i = 0; i < grantResults.length; i++ ) {
			if( grantResults[i] != PackageManager.PERMISSION_GRANTED ) {
				Trace.e( "permission denied : " + permissions[i] );
				if( !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]) )
					return 2;
				res = 1;
			}
		}
		return res;
	}

}
