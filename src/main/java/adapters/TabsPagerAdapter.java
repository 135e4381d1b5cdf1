/*
 * Supplies the main screen's ViewPager with a new fragment for each position, and the matching
 * title from the list it was given. The page count is the size of that list, so the titles decide
 * how many pages exist, and getItem maps positions onto pages.
 */
package adapters;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ralvevia.prayercounter.R;
import com.ralvevia.prayercounter.ui.main.Settings;

import java.util.List;

import app.counter.CounterFragment;

/**
 * The main screen's pages in the order of their titles: the counter, the settings and the tools
 * page. Only the page on screen is resumed.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {
    private final List<String> titles;

    public TabsPagerAdapter(FragmentManager fragmentManager, List<String> titles) {
        // With this behaviour, pages off screen stay at most started, and only the visible page
        // reaches resumed.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.titles = titles;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Position 0 is the counter and 1 is the settings; every other position gets a ToolsPage,
        // so four titles would give two tools pages.
        switch (position) {
            case 0:
                return new CounterFragment();
            case 1:
                return new Settings();
            default:
                return new ToolsPage();
        }
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /** The tools page: its title. */
    public static class ToolsPage extends Fragment {
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView view = new TextView(inflater.getContext());
            view.setText(R.string.usefulTools);
            view.setGravity(Gravity.CENTER);
            return view;
        }
    }
}
