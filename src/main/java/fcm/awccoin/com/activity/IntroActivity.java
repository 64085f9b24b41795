/*
 * Launch screen that first asks for storage, phone-call and camera permissions, then opens
 * MainActivity and closes itself. Any "url" extra it was started with, such as from a push
 * notification, is passed on as MainActivity's string parameter.
 */
package fcm.awccoin.com.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import fcm.awccoin.com.Const;
import fcm.awccoin.com.R;
import fcm.awccoin.com.util.PermissionUtil;

public class IntroActivity extends BaseActivity {

    private FrameLayout placeHolder;
    String paramUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // 인텐트로 전달된 URL 정보가 있으면 저장해 둔다 (메인 화면에 전달)
        Intent intent = getIntent();
        if (intent != null)
            paramUrl = intent.getStringExtra(Const.PARAM_URL);

        // 퍼미션 체크
        if (requestPermissions()) {
            // If the permissions are not already held, the screen waits for
            // onRequestPermissionsResult to decide what happens next.
            goMain();
        }
    }

    private boolean requestPermissions() {
        // 퍼미션 체크
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.CAMERA

        };
        return PermissionUtil.checkAndRequestPermissions(this, permissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int res = PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        // Result codes come from PermissionUtil. Code 0 opens the main screen, 1 and 2 close the
        // app, and any other value leaves this screen open.
        if(res == 0) {
            // 퍼미션이 허용되었으므로, 그 다음 화면을 시작 시켜준다
            goMain();
        }
        else if(res == 1) {
            // 퍼미션 허용이 거부되었으므로 종료
            finish();
        }
        else if(res == 2) {
            // 퍼미션 허용이 거부되었으므로 종료
            finish();
        }
    }

    private void goMain() {
        // paramUrl may be null, in which case no extra is added and MainActivity loads its default
        // page. finish() removes this screen so Back does not return to it.
        startPage(MainActivity.class, paramUrl);
        finish();
    }
}
