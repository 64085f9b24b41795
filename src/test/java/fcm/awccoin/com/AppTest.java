/*
 * Robolectric tests of app start-up and push handling. The messaging service gets hand-built
 * RemoteMessages, and the shadow NotificationManager is then checked for channel, title and text,
 * icon, big picture and the tap intent that opens IntroActivity with the pushed URL. Other cases
 * check that a new token is stored, that the push channel can be deleted, and that MessagePopup
 * cannot be cancelled and runs only the pressed button's listener. JUnit builds a new instance for
 * each test, so each test gets fresh fields below.
 */
package fcm.awccoin.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import fcm.awccoin.com.activity.IntroActivity;
import fcm.awccoin.com.service.MyFirebaseMessagingService;
import fcm.awccoin.com.service.PushManager;
import fcm.awccoin.com.util.MessagePopup;
import fcm.awccoin.com.util.SimpleStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The application Robolectric set up for this test; the manager and service below come from
     * it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * setupService creates the service, so its onMessageReceived and onNewToken can be called
     * directly like FCM would.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    /** A message as FCM hands it on: a notification message or a data-only one, with data key-value pairs. */
    private static RemoteMessage push(boolean notification, String... data) {
        // Only the keys set here reach the message, so each test builds exactly the push it needs.
        Bundle bundle = new Bundle();
        if (notification) {
            // These are the keys RemoteMessage reads for a notification's flag, title and body;
            // without gcm.n.e the message counts as data-only.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "Title");
            bundle.putString("gcm.n.body", "Body");
        }
        // Data comes as alternating key and value arguments, for example ("url", u) gives one
        // pair; an odd count would fail on data[i + 1].
        for (int i = 0; i < data.length; i += 2)
            bundle.putString(data[i], data[i + 1]);
        return new RemoteMessage(bundle);
    }

    @Test
    public void appStartKeepsContextAndCreatesPushChannel() {
        // The app keeps the very same Application object that Robolectric created, not a copy or
        // another context.
        assertSame(app, ibrD.getAppContext());
        assertNotNull(notifications.getNotificationChannelGroup("System"));
        // The push channel must exist right after start and sit in the "System" group that is
        // checked just above.
        assertEquals("System", notifications.getNotificationChannel("push").getGroup());
    }

    @Test
    public void pushShowsNotificationThatOpensIntroWithUrl() throws Exception {
        String url = Const.DOMEIN + "wallet/notice.php";
        // A notification push whose data holds an own-domain URL.
        service.onMessageReceived(push(true, "url", url));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("push", notification.getChannelId());
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // The content intent wraps the Intent that a tap would start; the shadow hands back that
        // saved Intent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IntroActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(url, tap.getStringExtra(Const.PARAM_URL));

        Thread.sleep(2); // a second push, its target differing only in the url
        service.onMessageReceived(push(true, "url", url + "?n=2"));
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        assertEquals(2, all.size());
        // Each notification must keep its own URL, so the second push must neither replace the
        // first notification nor overwrite the extras of its pending intent.
        for (Notification shown : all)
            assertEquals(shown == notification ? url : url + "?n=2", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra(Const.PARAM_URL));
    }

    @Test
    public void pushImageIsDownloadedAsBigPicture() throws Exception {
        // The launcher icon is read from the source tree, so this relative path needs the module
        // root as working directory.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
        // Port 0 lets the system pick a free port on loopback; the push URL below is built from
        // whatever port it chose.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/push.png", exchange -> {
            // The declared length matches the bytes written, so the client reads a complete PNG.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        try {
            service.onMessageReceived(push(true, "image", "http://127.0.0.1:" + images.getAddress().getPort() + "/push.png"));
            // The notification is posted only after the image has been downloaded, so this polls
            // while idling the main looper rather than checking at once.
            MainActivityTest.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        } finally {
            // Stopped in finally so the server goes away even when the wait fails.
            images.stop(0);
        }
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // EXTRA_PICTURE is set only when the notification uses the big-picture style with the
        // decoded image.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void shortUrlAndImageAreDroppedAndDataOnlyShowsNothing() {
        // A data-only push, even one with a valid own URL, must post nothing.
        service.onMessageReceived(push(false, "url", Const.WEB_URL));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // "x" and "y" are neither usable URLs, so the url is dropped and no download starts.
        service.onMessageReceived(push(true, "url", "x", "image", "y"));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0); // posted at once, no download
        assertNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        // With the url dropped, the tap intent still opens the app but carries no URL extra.
        assertFalse(shadowOf(notification.contentIntent).getSavedIntent().hasExtra(Const.PARAM_URL));
    }

    @Test
    public void newTokenIsKept() {
        service.onNewToken("tok-2");
        // The token is stored under Const.FB_TOKEN, where the token-register bridge call later
        // reads it.
        assertEquals("tok-2", SimpleStore.get(Const.FB_TOKEN));
    }

    @Test
    public void deleteChannelRemovesPushChannel() {
        PushManager.deleteChannel(app);
        // After deleting, the manager no longer knows the "push" channel.
        assertNull(notifications.getNotificationChannel("push"));
    }

    @Test
    public void messagePopupCannotBeCancelledAndCallsItsListeners() throws Exception {
        List<String> clicks = new ArrayList<>();
        // Two rounds, one for each button; each round opens a fresh intro screen and a new popup.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            MessagePopup.show(IntroActivityTest.launch(null), "msg", "yes", (d, w) -> clicks.add("yes"), "no", (d, w) -> clicks.add("no"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The popup cannot be dismissed with back or an outside touch, so the user must press
            // one of its buttons.
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.getButton(button).performClick();
            // Idling runs the click handling posted to the main looper before the next round opens
            // its popup.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The order yes then no shows that each button ran only its own listener, and ran it once.
        assertEquals(List.of("yes", "no"), clicks);
    }
}
