package fcm.awccoin.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import coinwallet.WalletServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The app's start: `mvn -q test -Dtest=Launch [-Durl=URL] [-Dcall=tokenRegister:C_ID|runFinger:MB_ID]`.
 * Starts the launcher activity as a phone does, taps Allow on the permission request, follows each screen
 * it opens and prints it, with the URL that the main WebView loads; a call runs one HybridApp bridge method
 * against the wallet server stand-in (stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        WalletServer server = new WalletServer(0);
        server.proxyThisJvm();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (System.getProperty("url") != null)
            intent.putExtra(Const.PARAM_URL, System.getProperty("url"));

        Object bridge = null;
        while (intent != null) {
            Activity activity = start(intent);
            System.out.println("screen: " + activity.getClass().getSimpleName());
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                shadowOf(activity).getNextStartedActivity(); // the permission dialog, answered here
                String[] asked = request.requestedPermissions;
                System.out.println("permissions allowed: " + Arrays.toString(asked));
                shadowOf(app).grantPermissions(asked);
                int[] granted = new int[asked.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, asked, granted);
            }
            WebView webView = activity.findViewById(R.id.webView);
            if (webView != null) {
                System.out.println("loads: " + shadowOf(webView).getLastLoadedUrl());
                if (bridge == null)
                    bridge = shadowOf(webView).getJavascriptInterface("HybridApp");
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }

        String call = System.getProperty("call");
        if (call != null) {
            String[] parts = call.split(":", 2);
            callBridge(bridge, parts[0], parts[1]);
            for (int i = 0; i < 50; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        server.stop();
    }

    /** Starts the activity that an intent names, as the system does. */
    static Activity start(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Calls a method of the HybridApp bridge object as a page's script does. */
    static void callBridge(Object bridge, String name, String arg) throws Exception {
        Method method = bridge.getClass().getMethod(name, String.class);
        method.setAccessible(true);
        method.invoke(bridge, arg);
    }
}
