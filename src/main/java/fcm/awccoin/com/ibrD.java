/*
 * Application class that keeps a static application Context and, on Android 8.0 and later,
 * registers the push notification channel at startup.
 */
package fcm.awccoin.com;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import fcm.awccoin.com.service.PushManager;

public class ibrD extends Application {
    private static Context m_Context;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before anything else runs, and getAppContext returns null until
        // Application.onCreate has run.
        m_Context = this;

        // version 26 이상인 경우는, 푸시 알림 채널을 등록해 준다
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PushManager.createChannel(this);
        }
    }

    public static Context getAppContext()
    {
        return m_Context;
    }
}
