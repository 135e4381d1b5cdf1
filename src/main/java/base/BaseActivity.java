/*
 * Gives every screen of the app shared helpers: Firebase start-up, analytics events, remote
 * config, toasts, snackbars and dialogs, and the creation and loading of banner, native and
 * full-screen ads. Banners shown by showAd go into a holder that prepareLayout adds to the root
 * layout, and that holder must be stored in AppConfig.preparedLayout. The premium flag in
 * AppConfig turns off the pro dialog, the promo and the private DNS check. BaseFragment routes its
 * pages' ad and event calls here.
 */
package base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.ralvevia.prayercounter.R;

import java.util.ArrayList;
import java.util.List;

import utils.AppConfig;

/**
 * The app's screens: remote settings, analytics, messages and ads.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase is started here so that analytics, remote config and the other Firebase calls
        // in subclasses find it ready once super.onCreate returns.
        FirebaseApp.initializeApp(getApplicationContext());
    }

    /** Adds an ad holder at the bottom of the screen's root layout and returns it. */
    protected RelativeLayout prepareLayout(Activity activity, RelativeLayout rootLayout) {
        RelativeLayout adHolder = new RelativeLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Full width and pinned to the bottom, with its content centred horizontally; because it
        // is added last, it is drawn over the views already in the root.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adHolder.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        rootLayout.addView(adHolder, params);
        return adHolder;
    }

    public void logEvent(String event, String state) {
        Bundle bundle = new Bundle();
        // The bundle's key is the user id, which is "Anonymous" unless a subclass overrides
        // getUserId, and its value is the state.
        bundle.putString(getUserId(), state);
        FirebaseAnalytics.getInstance(this).logEvent(event, bundle);
    }

    protected RemoteParams getRemoteParams() {
        return RemoteParams.getInstance();
    }

    protected FirebaseRemoteConfig getRemoteConfig(long fetchIntervalSeconds, int defaultsXml) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Both calls return tasks that are not awaited here; the defaults come from the given XML
        // resource.
        remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(fetchIntervalSeconds).build());
        remoteConfig.setDefaultsAsync(defaultsXml);
        return remoteConfig;
    }

    protected AppCompatActivity getActivity() {
        return this;
    }

    protected Snackbar createMessageBar(String message) {
        return Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
    }

    /** The private DNS servers named in the remote settings, comma separated there. */
    protected List<String> getPrivateDnsList() {
        List<String> servers = new ArrayList<>();
        // Example: " a, ,b " gives ["a", "b"]. Blank entries are dropped, so an empty remote value
        // yields an empty list.
        for (String server : getRemoteParams().getPrivateDNSList().split(",")) {
            if (!server.trim().isEmpty()) {
                servers.add(server.trim());
            }
        }
        return servers;
    }

    /** The paid edition shows no ads, so ad blockers do not matter there. */
    protected boolean isPrivateDnsCheckEnabled() {
        return !AppConfig.isPremium;
    }

    protected void notifyUser(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
    }

    protected void showMessage(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Shows a banner in the holder that prepareLayout added. */
    protected void showAd() {
        // Runs only when a holder has been stored and is still empty, so repeated calls never
        // stack a second banner.
        if (AppConfig.preparedLayout != null && AppConfig.preparedLayout.getChildCount() == 0) {
            // A null size falls back to the standard banner size in createBannerAdView.
            AdView adView = createBannerAdView(this, getString(R.string.banner_ad_unitId), null,
                    AppConfig.preparedLayout);
            AppConfig.preparedLayout.addView(adView);
            loadBannerAd(adView, AppConfig.preparedLayout);
        }
    }

    /** Offers the paid edition once, to users of the free one. */
    protected void showProDialog(String feature, int messageId) {
        // The flag is kept per feature, so "backup" gives the key backupDialogShown. It is written
        // before the dialog shows, so each feature's offer appears at most once while the app's
        // preferences last, even if the user dismisses it at once.
        String shownKey = feature + "DialogShown";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!AppConfig.isPremium && !prefs.getBoolean(shownKey, false)) {
            prefs.edit().putBoolean(shownKey, true).apply();
            new AlertDialog.Builder(this)
                    .setMessage(messageId)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /** A short note about the paid edition, for users of the free one. */
    public void showPromo(String feature, int messageId) {
        if (!AppConfig.isPremium) {
            // Each promo is logged with the feature as its state before the toast appears.
            logEvent("promo", feature);
            Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
        }
    }

    protected boolean isKeepScreenOn(Context context) {
        // Off unless the user has turned the keep-screen-on preference on.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_keep_screen_on), false);
    }

    protected String getUserId() {
        return "Anonymous";
    }

    public AdView createAdView(Context context, String adUnitId, AdSize adSize) {
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        return adView;
    }

    public AdView createBannerAdView(Context context, String adUnitId, AdSize adSize, RelativeLayout container) {
        // Wrapped and centred horizontally so it lines up inside a prepareLayout holder.
        AdView adView = createAdView(context, adUnitId, adSize != null ? adSize : AdSize.BANNER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adView.setLayoutParams(params);
        return adView;
    }

    public void loadBannerAd(AdView adView, RelativeLayout container) {
        // The container is made visible before the request goes out, so it shows while the ad
        // loads.
        container.setVisibility(android.view.View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /** Loads a native ad and shows it in the container with the given layout. */
    public void loadNativeAd(String adUnitId, RelativeLayout container, int layout, Context context, String tag) {
        new AdLoader.Builder(context, adUnitId)
                .forUnifiedNativeAd(nativeAd -> {
                    // Inflated against the container for its layout params but not attached. The
                    // layout must contain ad_headline, ad_body and ad_call_to_action.
                    UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(context)
                            .inflate(layout, container, false);
                    TextView headline = adView.findViewById(R.id.ad_headline);
                    TextView body = adView.findViewById(R.id.ad_body);
                    Button action = adView.findViewById(R.id.ad_call_to_action);
                    headline.setText(nativeAd.getHeadline());
                    body.setText(nativeAd.getBody());
                    action.setText(nativeAd.getCallToAction());
                    adView.setHeadlineView(headline);
                    adView.setBodyView(body);
                    adView.setCallToActionView(action);
                    adView.setNativeAd(nativeAd);
                    // Whatever the container showed, including an earlier native ad, is replaced
                    // by the new one.
                    container.removeAllViews();
                    container.addView(adView);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // A failed load is only logged under the caller's tag, and the container
                        // keeps its current content.
                        Log.i(tag, "native ad failed to load: " + errorCode);
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    /** Loads a full-screen ad and shows it once it has loaded. */
    public void showInterstitialAd() {
        // Creates a new ad object on each call. The listener shows the ad as soon as it loads, so
        // it may appear a moment after this method returns.
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unitId));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
