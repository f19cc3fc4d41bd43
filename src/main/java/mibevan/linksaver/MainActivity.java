/*
 * Lists the saved links under a search field on page 0 of a ViewPager and loads a chosen link into
 * a WebView on page 1. Each resume and each com.linksaver.USER_ACTION broadcast calls showLinks,
 * which builds a fresh LinkAdapter from LinkDatabase and reapplies any search text. onCreate also
 * starts the NewFileDetection service, asks for the overlay permission on API 23 and later when it
 * is missing, and loads the banner through AdManager. The two static fields let code outside the
 * activity read whether it is in the foreground and switch its pages.
 */
package mibevan.linksaver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import mibevan.linksaver.Services.NewFileDetection;
import mibevan.linksaver.adapter.LinkAdapter;
import mibevan.linksaver.data.LinkDatabase;

/**
 * The start. Page 0 of the pager lists the saved links under a search field; page 1 shows the
 * link that was opened in a WebView.
 */
public class MainActivity extends Activity {

    /**
     * True only between onResume and onPause. It is static, so it can be read without a reference
     * to the activity, and it keeps its last value after the activity is gone.
     */
    public static boolean resumed;
    /**
     * Static so that other classes can change the page. It holds the pager of the most recently
     * created activity.
     */
    public static ViewPager viewPager;

    private LinkDatabase linkDatabase;
    private LinkAdapter adapter;
    private EditText searchEdit;
    private ListView linkList;
    private WebView webView;
    private AdManager adManager;

    // NewFileDetection and LinkAdapter send this whenever the stored links change
    private final BroadcastReceiver userActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLinks();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.view_pager);
        searchEdit = findViewById(R.id.search);
        linkList = findViewById(R.id.list_links);
        webView = findViewById(R.id.web_view);
        linkDatabase = new LinkDatabase(this);

        // LinkAdapter stores the link under "save_Link"/"Link" before it switches to page 1
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    // Falls back to an empty string when nothing has been stored under that key
                    // yet.
                    webView.loadUrl(getSharedPreferences("save_Link", MODE_PRIVATE).getString("Link", ""));
                }
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on a worker thread and publishes its result back on the main
                // thread, so the list changes a moment after the keystroke.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The matching unregisterReceiver call is in onDestroy. A broadcast sent before this
        // registration would not reach the list.
        registerReceiver(userActionReceiver, new IntentFilter("com.linksaver.USER_ACTION"));
        startService(new Intent(this, NewFileDetection.class));

        // the service's overlay needs this permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }

        adManager = new AdManager(this);
        adManager.loadBanner(findViewById(R.id.ad_view), findViewById(R.id.ad_layout));
    }

    // reads the links again, keeping the search text applied
    private void showLinks() {
        // A new adapter each time replaces the old rows with the current table contents, newest
        // first as getAllLinks returns them.
        adapter = new LinkAdapter(this, R.layout.link_item, linkDatabase.getAllLinks());
        linkList.setAdapter(adapter);
        // Without this step, a refresh would show every row even though the field still holds a
        // query. For example, after a broadcast the list would jump from one matching row back to
        // all three.
        if (searchEdit.length() > 0) {
            adapter.getFilter().filter(searchEdit.getText());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        showLinks();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onBackPressed() {
        // the pager's pages can't be swiped here, so Back leads from the WebView to the list
        if (viewPager.getCurrentItem() == 1) {
            viewPager.setCurrentItem(0);
            return;
        }
        // Reached only on page 0. The interstitial is shown first, and then super.onBackPressed
        // finishes the activity.
        adManager.showInterstitial();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(userActionReceiver);
        super.onDestroy();
    }
}
