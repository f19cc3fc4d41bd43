/*
 * Drives MainActivity end to end under Robolectric. Each test seeds LinkDatabase, starts the
 * activity through start(), then clicks views inside list rows and checks the database, started
 * intents, the clipboard, toasts, popup menus, the WebView and the ad views. Rows are read only
 * after the main looper is idled, because list layout and the stubbed ad callbacks are posted to
 * it. Filter results arrive from another thread, so waitForRows polls for them.
 */
package mibevan.linksaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import mibevan.linksaver.Services.NewFileDetection;
import mibevan.linksaver.data.LinkDatabase;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opens the same links.db file that the activity opens, so rows inserted here are the ones the
     * activity lists.
     */
    private final LinkDatabase database = new LinkDatabase(app);
    private MainActivity activity;

    // stores each link with the title that follows it, oldest first, then starts the app
    private ActivityController<MainActivity> start(String... linksAndTitles) {
        // Arguments come in link, title pairs. An odd count throws ArrayIndexOutOfBoundsException
        // when it reads the missing title. Because rows are inserted in argument order, the last
        // pair becomes row 0 on screen.
        for (int i = 0; i < linksAndTitles.length; i += 2) {
            database.insertLinkWithTitle(linksAndTitles[i], linksAndTitles[i + 1]);
        }
        // setup() runs create, start, postCreate, resume and visible, so onResume has already
        // filled the list.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the posted callbacks, such as the stubbed ad loads, before any assertion.
        idle();
        return controller;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        // Idling before every read lets the ListView lay out its children after a change.
        idle();
        return activity.findViewById(R.id.list_links);
    }

    private View row(int position) {
        // getChildAt counts the children currently shown, which matches the adapter position only
        // while the list is scrolled to the top.
        return list().getChildAt(position);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // the filter runs on a thread of its own and publishes on the main looper
    private void waitForRows(int count) throws InterruptedException {
        // Tries up to 100 times, 20 ms apart (about 2 seconds in all). The final assert then
        // reports the actual count if it never matched.
        for (int i = 0; i < 100 && list().getAdapter().getCount() != count; i++) {
            Thread.sleep(20);
        }
        assertEquals(count, list().getAdapter().getCount());
    }

    @Test
    public void startsOnTheListWithTheServiceAndAsksForTheOverlay() {
        ActivityController<MainActivity> controller = start();
        assertEquals(0, MainActivity.viewPager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.search).isShown());
        assertEquals(NewFileDetection.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent permission = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        assertEquals("package:mibevan.linksaver", permission.getDataString());
        assertTrue(MainActivity.resumed);
        controller.pause();
        assertFalse(MainActivity.resumed);
    }

    @Test
    public void listsLinksNewestFirstWithTitleAndTime() {
        database.insertLinkWithTitle("https://old.example", "Old");
        // Runs before start adds the second row, so only the older row gets this fixed time. The
        // test expects 20:52 to be shown as 8:52 PM followed by day, month and year.
        database.getWritableDatabase().execSQL("UPDATE links SET time = ?", new Object[]{"2026-12-16 20:52:07.123"});
        // The newer row's text is not a URL. The test expects its dots menu to be invisible while
        // the URL row's menu stays visible.
        start("not a link", "");
        assertEquals("not a link", text(row(0), R.id.text_view_link));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.layout_dots).getVisibility());
        assertEquals("https://old.example", text(row(1), R.id.text_view_link));
        assertEquals("Old", text(row(1), R.id.et_title));
        assertEquals("8:52 PM 16-12-2026", text(row(1), R.id.text_view_time));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.layout_dots).getVisibility());
        // a row scrolled away is reused for the next one
        View reused = list().getAdapter().getView(1, row(0), list());
        // Handing row 0 in as the convertView checks that the adapter sets the dots back to
        // VISIBLE instead of keeping the recycled row's INVISIBLE.
        assertEquals(View.VISIBLE, reused.findViewById(R.id.layout_dots).getVisibility());
    }

    @Test
    public void filtersByTitlePrefixIgnoringCase() throws InterruptedException {
        // "REC" matches "Recipes" but not "My recipes", where the word does not start the title,
        // and not "News".
        start("https://a.example", "Recipes", "https://b.example", "My recipes", "https://c.example", "News");
        EditText search = activity.findViewById(R.id.search);
        search.setText("REC");
        waitForRows(1);
        assertEquals("Recipes", text(row(0), R.id.et_title));
        // The broadcast makes showLinks build a new adapter, which must reapply the query for the
        // count to stay at 1.
        app.sendBroadcast(new Intent("com.linksaver.USER_ACTION"));
        waitForRows(1);
        search.setText("");
        waitForRows(3);
    }

    @Test
    public void copiesTheLink() {
        start("https://a.example", "A");
        row(0).findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://a.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("https://a.example", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletesTheLink() {
        start("https://a.example", "A", "https://b.example", "B");
        // Row 0 is b.example, the last one inserted. After the delete, only a.example remains.
        row(0).findViewById(R.id.delete).performClick();
        assertFalse(database.containsLink("https://b.example"));
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("https://a.example", text(row(0), R.id.text_view_link));
    }

    @Test
    public void sharesAndOpensWithAnotherApp() {
        start("https://a.example", "A");
        // Drops the activities started during start(), such as the overlay permission request, so
        // the next one read is the share intent.
        shadowOf(activity).clearNextStartedActivities();
        row(0).findViewById(R.id.share).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://a.example", share.getStringExtra(Intent.EXTRA_TEXT));

        row(0).findViewById(R.id.layout_dots).performClick();
        // Fires the menu item's click handling directly, without the popup being shown.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.nav_openwith, 0);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://a.example", view.getDataString());
    }

    @Test
    public void opensTheLinkInTheAppFromTheMenuAndByATap() {
        start("https://a.example", "A", "https://b.example", "B");
        // Row 1 is a.example, the older of the two links.
        row(1).findViewById(R.id.layout_dots).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.nav_open, 0);
        assertEquals(1, MainActivity.viewPager.getCurrentItem());
        assertEquals("https://a.example", shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());

        // On page 1, Back only returns to the list and does not finish the activity.
        activity.onBackPressed();
        assertEquals(0, MainActivity.viewPager.getCurrentItem());
        row(0).findViewById(R.id.text_view_link).performClick();
        assertEquals(1, MainActivity.viewPager.getCurrentItem());
        assertEquals("https://b.example", shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void retitlesWithTheEditButton() {
        start("https://a.example", "Old");
        EditText title = row(0).findViewById(R.id.et_title);
        // The title stays disabled until the first edit click. The second click saves the text
        // with its surrounding spaces trimmed.
        assertFalse(title.isEnabled());
        row(0).findViewById(R.id.btn_update).performClick();
        assertTrue(title.isEnabled());
        title.setText("  New title ");
        row(0).findViewById(R.id.btn_update).performClick();
        assertEquals("New title", database.getAllLinks().get(0).getTitle());
        assertEquals("New title", text(row(0), R.id.et_title));
    }

    @Test
    public void showsTheBannerAndTheInterstitialOnBack() {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_layout).getVisibility());
        activity.onBackPressed();
        // The stubbed interstitial has already loaded by the time start() idles, so Back shows its
        // full-screen Dialog and then finishes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsNoAdsOncePurchased() {
        // commit() writes synchronously, so the purchase flag is in place before the activity
        // reads it during start.
        app.getSharedPreferences("check_Purchased", Context.MODE_PRIVATE).edit().putString("Value", "Purchased").commit();
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_layout).getVisibility());
        activity.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void highlightsTheLinkWhilePressed() {
        start("https://a.example", "A");
        TextView link = row(0).findViewById(R.id.text_view_link);
        // The arguments are downTime, eventTime, action, x, y and metaState. ACTION_DOWN turns on
        // the pressed colour, and ACTION_CANCEL restores the normal one.
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(app.getColor(R.color.color_Tab_Selected), link.getCurrentTextColor());
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertEquals(app.getColor(R.color.Color_Radio_btn), link.getCurrentTextColor());
    }
}
