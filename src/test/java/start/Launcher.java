/*
 * Starts the app's launcher activity under Robolectric and prints a text picture of its first
 * screen. First come the tab titles, with the selected one in brackets, then the visible texts of
 * the ViewPager's first page. The activity is created, started and resumed by setup(), and the
 * main looper is idled before any view is read. collectTexts then walks the first page's view tree
 * depth-first, appending to the same StringBuilder.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.ralvevia.prayercounter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as Android's launcher would and prints what its first screen shows. Not a test:
 * run it with `mvn test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        // Android's media player here knows no files: it plays every sound as 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // The class comes from the launch intent's component, so this follows whichever activity
        // the manifest marks as launcher instead of naming it.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Runs work posted to the main thread during setup, so views filled by such posts already
        // show their content.
        ShadowLooper.idleMainLooper();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        StringBuilder screen = new StringBuilder("Started " + activityClass.getName() + "\nTabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Only the selected tab gets brackets: tabs A and B with B selected print "Tabs: A
            // [B]".
            screen.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : "");
        }
        screen.append("\nCounter:");
        // "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives the fragment at
        // page 0.
        collectTexts(((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":0").getView(), screen);
        System.out.println(screen);
    }

    /**
     * A hidden view ends the walk for its whole subtree, and a TextView with empty text adds
     * nothing.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        } else if (view instanceof me.itangqi.waveloadingview.WaveLoadingView) {
            // A wave view becomes one line with its top title, centre title and progress, for
            // example "wave: a b (40%)".
            me.itangqi.waveloadingview.WaveLoadingView wave = (me.itangqi.waveloadingview.WaveLoadingView) view;
            out.append("\n  wave: ").append(wave.getTopTitle()).append(" ").append(wave.getCenterTitle())
                    .append(" (").append(wave.getProgressValue()).append("%)");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
