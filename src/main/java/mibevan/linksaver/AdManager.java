/*
 * Loads and shows Google Mobile Ads banner and interstitial ads unless the "check_Purchased"
 * preference "Value" reads "Purchased". A failed load schedules another attempt on a Handler after
 * 2000 ms, or 4000 ms once a failure counter passes 2, and a successful load resets that counter.
 * showInterstitial shows a loaded interstitial and then starts loading the next one.
 */
package mibevan.linksaver;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager {

    private InterstitialAd interstitialAd;


    private Context context;



    /**
     * Failures since the last successful load; bannerRetryCount sets the banner retry delay and
     * interstitialRetryCount the interstitial one.
     */
    private int bannerRetryCount = 0;
    private int interstitialRetryCount = 0;

    public AdManager(Context context) {
        this.context = context;

        if (!getPurchaseState().equals("Purchased")) {
            loadInterstitial();
        }
    }


    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }


    public void loadBanner(final AdView adView, final RelativeLayout layout) {

        // The banner is requested even when purchased; only the retry listener and making the
        // layout visible depend on the purchase check.
        adView.loadAd(buildAdRequest());

        if (!getPurchaseState().equals("Purchased")) {

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    scheduleBannerRetry(adView, layout);
                    super.onAdFailedToLoad(i);
                }

                @Override
                public void onAdLoaded() {
                    layout.setVisibility(View.VISIBLE);
                    bannerRetryCount = 0;
                    super.onAdLoaded();
                }
            });

        }
    }


    // retries with a longer delay after repeated failures
    private void scheduleBannerRetry(final AdView adView, final RelativeLayout layout) {
        // The count is raised after scheduling, so the first three failures wait 2000 ms and the
        // fourth onward (count 3 or more) waits 4000 ms.
        int delay = bannerRetryCount > 2 ? 2000 * 2 : 2000;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadBanner(adView, layout);
            }
        }, delay);

        bannerRetryCount++;
    }


    private void loadInterstitial() {
        // Each call makes a new InterstitialAd and replaces the field, so a retry or a reload
        // after showing works on a fresh instance.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.id_fullpage));
        interstitialAd.loadAd(buildAdRequest());

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialRetryCount = 0;
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                scheduleInterstitialRetry();
                super.onAdFailedToLoad(i);
            }
        });
    }


    // retries with a longer delay after repeated failures
    private void scheduleInterstitialRetry() {
        int delay = interstitialRetryCount > 2 ? 2000 * 2 : 2000;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadInterstitial();
            }
        }, delay);

        interstitialRetryCount++;
    }


    public void showInterstitial() {

        if (!getPurchaseState().equals("Purchased")) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                // The shown ad is replaced at once by a new instance that starts loading for the
                // next call.
                loadInterstitial();
            }
        }


    }


    private String getPurchaseState() {
        // An unset value returns "", so ads stay on until the preference is written as
        // "Purchased".
        return context.getSharedPreferences("check_Purchased", Context.MODE_PRIVATE)
                .getString("Value", "");
    }

}
