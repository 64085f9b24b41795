/*
 * Robolectric tests of the launcher activity. On start it asks for three permissions unless they
 * are already granted. Once they are granted it opens MainActivity with the pushed URL and
 * finishes itself; when any one is denied it only finishes. launch and PERMISSIONS are reused by
 * the other test classes to start the app the same way.
 */
package fcm.awccoin.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import fcm.awccoin.com.activity.BaseActivity;
import fcm.awccoin.com.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    /**
     * The permissions and their order must match the activity's request exactly, since
     * assertArrayEquals compares them one by one.
     */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA};
    private static final String URL = Const.DOMEIN + "wallet/notice.php";

    /** The manifest's launcher activity, started as the launcher (or a tapped push) starts it. */
    static Activity launch(String pushedUrl) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest, so the test starts whatever activity the
        // manifest marks as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (pushedUrl != null)
            launch.putExtra(Const.PARAM_URL, pushedUrl);
        // Launch.start builds the named activity with this intent and runs it through setup, as
        // the system would.
        return Launch.start(launch);
    }

    private static void assertOpensMain(Activity intro) {
        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The URL pushed into the launcher is passed on to MainActivity under EX_PARAM_STR.
        assertEquals(URL, main.getStringExtra(BaseActivity.EX_PARAM_STR));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void asksPermissionsThenOpensMainWithPushedUrl() throws Exception {
        Activity intro = launch(URL);
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        // All three permissions are asked in a single request.
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        intro.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[3]); // all PERMISSION_GRANTED (0)
        assertOpensMain(intro);
    }

    @Test
    public void alreadyGrantedOpensMainAtOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Activity intro = launch(URL);
        // With every permission already granted, no request is made and MainActivity opens at
        // once.
        assertNull(shadowOf(intro).getLastRequestedPermission());
        assertOpensMain(intro);
    }

    @Test
    public void deniedCloses() throws Exception {
        Activity intro = launch(URL);
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        // A single denial among the three is enough to close the screen.
        intro.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{0, PackageManager.PERMISSION_DENIED, 0});
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity().getComponent()); // only the permission dialog
    }
}
