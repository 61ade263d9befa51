package pager;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.alerts.ui.AlertListFragment;
import app.alerts.ui.ForecastFragment;
import app.alerts.ui.ImageSourceFragment;
import drawer.DrawerHelper;

/**
 * The main screen's pages: 0 the alert list, 1 the same list in history mode, 2 the radar image
 * with its source chooser. When the listener is the ForecastFragment, its firstList, secondList
 * and helper fields get the pages as they are made or found again.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    public DrawerHelper.DrawerListener listener = null;

    private final String[] titles;
    private final int count;
    /**
     * The page last reported to the listener; -1 before the first one.
     */
    private int currentPosition = -1;

    public TabPagerAdapter(FragmentManager fm, String[] titles, int count) {
        // Only the page shown is resumed; the others stay started, so their lists still load.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.titles = titles;
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new AlertListFragment();
            case 1:
                AlertListFragment history = new AlertListFragment();
                // Set before the fragment is attached: its loader and empty text read it.
                history.historyMode = true;
                return history;
            default:
                return new ImageSourceFragment();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (listener instanceof ForecastFragment) {
            ForecastFragment owner = (ForecastFragment) listener;
            switch (position) {
                case 0:
                    owner.firstList = (AlertListFragment) fragment;
                    break;
                case 1:
                    owner.secondList = (AlertListFragment) fragment;
                    break;
                default:
                    owner.helper = (ImageSourceFragment) fragment;
                    break;
            }
        }
        return fragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls this on every layout pass; only a new page is reported.
        if (position != currentPosition) {
            currentPosition = position;
            if (listener != null)
                listener.onTabSelected(position);
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
