/*
 * Builds the main screen's tabs and keeps a TabLayout and a ViewPager in step, with the pager's
 * fragments created by an inner FragmentPagerAdapter from the tabs list. Page swipes move the
 * selected tab through TabLayoutOnPageChangeListener. Selecting a tab moves the pager and tells a
 * FragmentSwitchListener which fragment to show and which to hide. Fragments are found by the tag
 * FragmentPagerAdapter gives them, which getFragmentTag rebuilds from the pager id and position.
 */
package app.transit;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.layout.anchor.BusMapFragment;
import app.layout.anchor.ScheduleFragment;
import app.layout.anchor.StopListFragment;

import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.fragments.TripPlannerFragment;
import com.rensatix.android.umn_transit.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TabManager {

    /**
     * A tab name without an entry here is not added to the TabLayout, though the pager still pages
     * it; all four current names have icons.
     */
    private static final Map<String, Integer> TAB_ICONS = new HashMap<String, Integer>() {{
        put("MAP", R.drawable.ic_map);
        put("STOPS", R.drawable.ic_pin_drop);
        put("SCHEDULE", R.drawable.ic_date_range);
        put("TRIP", R.drawable.ic_trip_planner);
    }};
    /**
     * The order here is both the tab order and the pager position, so position 0 is "MAP".
     */
    private ArrayList<String> tabs = new ArrayList<>(Arrays.asList("MAP", "STOPS", "SCHEDULE", "TRIP"));

    private ViewPager viewPager;
    private FragmentSwitchListener listener = null;
    private final Context context;

    public TabManager(TabLayout tabLayout, ViewPager pager, FragmentManager fM, final Context c) {
        context = c;
        viewPager = pager;

        int iconId;
        for (String t : tabs) {
            if (TAB_ICONS.containsKey(t)) {
                iconId = TAB_ICONS.get(t);
                tabLayout.addTab(tabLayout.newTab().setIcon(iconId).setText(t));
            }
        }
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager.setAdapter(new TabPagerAdapter(fM));

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The cast to Activity comes before the instanceof check, so c must be an
                // Activity. The fragment lookup returns null if the pager has not created that
                // page yet, and that null is passed on as is.
                viewPager.setCurrentItem(tab.getPosition());
                final Activity act = (Activity) c;
                if (act instanceof MainActivity) {
                    Fragment f = ((MainActivity) act).getSupportFragmentManager().findFragmentByTag(
                            getFragmentTag(tab.getPosition()));
                    // A listener must have been set through setListener before the first tab
                    // change reaches this point.
                    listener.showFragment(f);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                final Activity act = (Activity) c;
                if (act instanceof MainActivity) {
                    Fragment f = ((MainActivity) act).getSupportFragmentManager().findFragmentByTag(
                            getFragmentTag(tab.getPosition()));
                    listener.hideFragment(f);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    public void setListener(FragmentSwitchListener l) {
        // Only the first assignment sticks; later calls are ignored once a listener is set.
        if (listener == null) {
            listener = l;
        }
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    public String getFragmentTag(int position) {
        // Matches FragmentPagerAdapter's default naming, whose item id is the position, so pager
        // id 7 and position 2 give "android:switcher:7:2".
        return "android:switcher:" + viewPager.getId() + ":" + position;
    }

    public void setCurrentItem(int i) {
        viewPager.setCurrentItem(i);
    }

    /**
     * Listener notified when a tab's fragment is shown or hidden
     */
    public interface FragmentSwitchListener {
        void showFragment(Fragment fragment);

        void hideFragment(Fragment fragment);
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {
        public final int tabCount;

        public TabPagerAdapter(FragmentManager manager) {

            super(manager);
            // Counted once at construction, so later changes to tabs do not change the page count.
            tabCount = tabs.size();
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.d("MainTabManager", "Instantiating Item: " + position);
            return super.instantiateItem(container, position);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            String id = tabs.get(position);
            // An id outside these four cases returns null.
            switch (id) {
            case "MAP":
                fragment = new BusMapFragment();
                break;
            case "STOPS":
                fragment = new StopListFragment();
                break;
            case "SCHEDULE":
                fragment = new ScheduleFragment();
                break;
            case "TRIP":
                fragment = new TripPlannerFragment();
            }
            return fragment;
        }
    }
}
