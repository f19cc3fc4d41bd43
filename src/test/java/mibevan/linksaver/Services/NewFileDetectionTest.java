/*
 * Tests the NewFileDetection service, which the field below creates and starts before each test
 * body runs. Copying to the clipboard triggers it. Depending on MainActivity.resumed and the
 * sp_dialog preference, a new link is either saved at once with an empty title and announced by a
 * USER_ACTION broadcast, or shown in an overlay window that asks for a title. overlay() looks for
 * that window among those the shadow window manager holds. The last two tests check the foreground
 * notification and the restart alarm.
 */
package mibevan.linksaver.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import mibevan.linksaver.MainActivity;
import mibevan.linksaver.R;
import mibevan.linksaver.data.LinkDatabase;

@RunWith(RobolectricTestRunner.class)
public class NewFileDetectionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LinkDatabase database = new LinkDatabase(app);
    /**
     * startCommand(0, 1) passes flags 0 and start id 1, so the service is already listening before
     * any test copies text.
     */
    private final NewFileDetection service =
            Robolectric.buildService(NewFileDetection.class).create().startCommand(0, 1).get();

    private void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
    }

    // the title overlay, if it is showing
    private View overlay() {
        for (View view : ((ShadowWindowManagerImpl) shadowOf((WindowManager) service.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // Only the title overlay's layout contains pop_save, which tells it apart from any
            // other window.
            if (view.findViewById(R.id.pop_save) != null) return view;
        }
        return null;
    }

    private int broadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Counts only the app's own action and ignores any other broadcasts.
            if ("com.linksaver.USER_ACTION".equals(intent.getAction())) count++;
        }
        return count;
    }

    @Test
    public void savesNewLinksDirectlyWhileTheAppIsOpen() {
        // The resumed activity sets MainActivity.resumed to true, so a copied link is saved
        // without an overlay.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        copy("https://a.example");
        assertEquals("", database.getAllLinks().get(0).getTitle());
        assertEquals(1, broadcasts());
        // The broadcast reaches the activity's receiver through the main looper, so the list shows
        // the new row only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) activity.findViewById(R.id.list_links)).getAdapter().getCount());

        copy("https://a.example");
        copy("  ");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://media/1")));
        clipboard.clearPrimaryClip();
        // The duplicate link, the blank text, the URI clip and the cleared clipboard each add no
        // row, send no broadcast and open no overlay.
        assertEquals(1, database.getAllLinks().size());
        assertEquals(1, broadcasts());
        assertNull(overlay());
    }

    @Test
    public void asksForATitleInAnOverlay() {
        // Set explicitly so that the result does not depend on an activity having resumed. With
        // false, the service asks for a title.
        MainActivity.resumed = false;
        copy("https://a.example");
        View overlay = overlay();
        assertEquals("https://a.example", ((TextView) overlay.findViewById(R.id.pop_save)).getText().toString());

        overlay.findViewById(R.id.set).performClick();
        EditText title = overlay.findViewById(R.id.edit_title);
        // Clicking set with an empty title shows this error and saves nothing.
        assertEquals("Enter Some Title First!", title.getError().toString());
        assertFalse(database.containsLink("https://a.example"));

        title.setText("  Mine ");
        overlay.findViewById(R.id.set).performClick();
        // "  Mine " is stored trimmed, and the overlay is removed after saving.
        assertEquals("Mine", database.getAllLinks().get(0).getTitle());
        assertNull(overlay());
    }

    @Test
    public void closesTheOverlayWithCloseOrBack() {
        MainActivity.resumed = false;
        copy("https://a.example");
        overlay().findViewById(R.id.dialog_close).performClick();
        assertNull(overlay());
        copy("https://a.example");
        // The Back key sent to the overlay closes it just as the close button does. Neither path
        // saves the link.
        overlay().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(overlay());
        assertFalse(database.containsLink("https://a.example"));
    }

    @Test
    public void savesDirectlyOnceThePopupIsTurnedOff() {
        MainActivity.resumed = false;
        copy("https://a.example");
        overlay().findViewById(R.id.Turn_off_popup).performClick();
        // The button stores checked=false under sp_dialog. After that, a copy is saved directly
        // even while resumed is false.
        assertFalse(app.getSharedPreferences("sp_dialog", Context.MODE_PRIVATE).getBoolean("checked", true));
        assertNull(overlay());
        copy("https://b.example");
        assertNull(overlay());
        assertTrue(database.containsLink("https://b.example"));
    }

    @Test
    public void runsInTheForegroundWithANotificationThatOpensTheApp() {
        // Reads the notification passed to the service's most recent startForeground call.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("SaveLink", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("SaveLink service is running", notification.extras.getString(Notification.EXTRA_TEXT));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.text_value_radio_notification),
                manager.getNotificationChannel(notification.getChannelId()).getName());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void restartsFiveSecondsAfterTheTaskIsRemoved() {
        // Called with a null intent. The service should schedule a wakeup alarm 5000 ms ahead on
        // the elapsed-realtime clock. Robolectric's clock does not move during the test, so the
        // expected time can be recomputed exactly.
        service.onTaskRemoved(null);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.getTriggerAtMs());
        ShadowPendingIntent restart = shadowOf(alarm.operation);
        // A service PendingIntent that starts NewFileDetection again.
        assertTrue(restart.isService());
        assertEquals(NewFileDetection.class.getName(), restart.getSavedIntent().getComponent().getClassName());
    }
}
