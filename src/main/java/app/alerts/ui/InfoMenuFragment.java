/*
 * Lists the entries of the info string array and opens the page for the tapped entry. Position 11
 * opens InfoPageFragment and any other position opens AlertInfoFragment. Both receive the entry
 * text as "title" and the position as "number", and the new fragment replaces the content frame on
 * the back stack.
 */
package app.alerts.ui;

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

public class InfoMenuFragment extends ListFragment {

    View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_info_menu, container, false);

        ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.info,
                android.R.layout.simple_list_item_1);
        setListAdapter(adapter);

        MainActivity main = (MainActivity) getActivity();
        main.getSupportActionBar().setTitle(getResources().getString(R.string.info));

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        MeteoUtils.noOpContext(getActivity());
        super.onResume();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        CharSequence text = (CharSequence) getListView()
                .getItemAtPosition(position);

        MainActivity main = (MainActivity) getActivity();
        // Positions other than 11 index AlertInfoFragment's raw resource array, so the info
        // array's order must match that array.
        Fragment fragment = (position == 11) ? new InfoPageFragment() : new AlertInfoFragment();

        Bundle bundle = new Bundle();
        bundle.putString("title", text.toString());
        // The raw list position is passed on, and the receiving fragment maps it to a resource or
        // page.
        bundle.putInt("number", position);
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Disabled before navigating; AlertInfoFragment turns it back on in its onDestroy.
        main.drawerToggle.setDrawerIndicatorEnabled(false);
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }
}
