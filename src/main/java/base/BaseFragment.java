/*
 * Lets each page of the main screen reach the database and the host's helpers without knowing the
 * activity's class. Subclasses implement setUpViews. The database, toast and remote-setting
 * helpers work on their own, while the event and ad helpers forward to the host.
 */
package base;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ralvevia.prayercounter.database.HistoryDatabase;

/**
 * A page of the main screen. Its ads and events go through the hosting BaseActivity.
 */
public abstract class BaseFragment extends Fragment {

    protected abstract void setUpViews(View view);

    private BaseActivity host() {
        // Callable only while the fragment is attached, since requireActivity throws otherwise,
        // and the host must be a BaseActivity or the cast fails.
        return (BaseActivity) requireActivity();
    }

    protected HistoryDatabase getAppDatabase() {
        // Returns the same database object for the whole app, built on first use.
        return HistoryDatabase.getInstance(requireContext());
    }

    protected void showToast(int messageId) {
        Toast.makeText(requireContext(), messageId, Toast.LENGTH_LONG).show();
    }

    protected void logEvent(String event, String state) {
        host().logEvent(event, state);
    }

    protected RemoteParams getAdConfig() {
        return RemoteParams.getInstance();
    }

    protected AdView createAdView(Context context, String adUnitId, AdSize adSize) {
        return host().createAdView(context, adUnitId, adSize);
    }

    protected AdView createBannerAd(Context context, String adUnitId, AdSize adSize, RelativeLayout container) {
        return host().createBannerAdView(context, adUnitId, adSize, container);
    }

    protected void attachAd(AdView adView, RelativeLayout container) {
        host().loadBannerAd(adView, container);
    }

    protected void loadNativeAd(String adUnitId, RelativeLayout container, int layout, Context context, String tag) {
        host().loadNativeAd(adUnitId, container, layout, context, tag);
    }

    protected void showInterstitialAd() {
        host().showInterstitialAd();
    }
}
