package app.registration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

/**
 * The reports section (drawer section 9): received reports, sending a report and the user's
 * registration. Each entry is pushed over this list with the drawer indicator off; the pushed page
 * turns it back on in its onDestroy.
 */
public class ChartFragment extends ListFragment {

    /**
     * Entry labels, in list order: ReportsFragment, ReportFragment, RegistrationFragment.
     */
    static final int[] entryTitleIds = new int[] {
            R.string.title_section3,
            R.string.title_send_report,
            R.string.drawer_item_registration
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        String[] entries = new String[entryTitleIds.length];
        for (int i = 0; i < entryTitleIds.length; i++)
            entries[i] = getResources().getString(entryTitleIds[i]);
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, entries));

        // The section's drawer label
        MainActivity main = (MainActivity) getActivity();
        main.getSupportActionBar().setTitle(R.string.section_sea_state_forecast);

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new ReportsFragment();
                break;
            case 1:
                fragment = new ReportFragment();
                break;
            case 2:
                fragment = new RegistrationFragment();
                break;
            default:
                return;
        }

        MainActivity main = (MainActivity) getActivity();
        // ReportFragment sets no title of its own, so the entry's label stays shown over it; the
        // other two set theirs.
        main.getSupportActionBar().setTitle(entryTitleIds[position]);
        main.drawerToggle.setDrawerIndicatorEnabled(false);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }
}
