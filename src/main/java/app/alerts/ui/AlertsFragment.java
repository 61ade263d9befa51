package app.alerts.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

/**
 * The authorities the user follows: one check per authority, saved at once as a boolean under its
 * key. AreaFilter.getSelectedAuthorities reads the same keys, with false for a missing one.
 */
public class AlertsFragment extends ListFragment {

    /**
     * Preference keys of the authorities, in AreaFilter.labelIds order: each authority is stored
     * under its label's string.
     */
    public static final int[] prefKeys = AreaFilter.labelIds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Same title as the drawer entry that opens this screen
        MainActivity main = (MainActivity) getActivity();
        main.getSupportActionBar().setTitle(R.string.section_weather_readings);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        String[] labels = new String[prefKeys.length];
        for (int i = 0; i < prefKeys.length; i++)
            labels[i] = getString(AreaFilter.labelIds[i]);

        setListAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice, labels));

        ListView list = getListView();
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        for (int i = 0; i < prefKeys.length; i++)
            list.setItemChecked(i, prefs.getBoolean(getString(prefKeys[i]), false));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The list has already toggled the check when this runs.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        edit.putBoolean(getString(prefKeys[position]), l.isItemChecked(position));
        edit.commit();
    }
}
