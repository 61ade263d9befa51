/*
 * Hosts the report list as a child fragment and manages its refresh: on view creation it embeds an
 * AlertListFragment and starts a sync when the alert store is empty. The options menu either
 * refreshes the reports or opens the map. A shared preference flag, PREF_NEW_REPORTS_AVAILABLE,
 * drives a badge that is updated on resume and after each manual refresh. A refresh shows a
 * cancelable progress dialog whose cancel sets a static flag read by the report downloader, while
 * a background task clears the store and reloads it.
 */
package app.registration;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.alerts.AlertStore;
import app.alerts.ui.MeteoUtils;
import app.network.ReportDownloader;
import sync.DataSyncManager;
import sync.OnSectionListener;
import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;
import radar.MapFragment;

public class ReportsFragment extends Fragment implements OnSectionListener {

    View rootView = null;
    DataSyncManager alertLoader = null;
    AlertListFragment alertListFragment = null;

    /**
     * Reads rootView, so it may run only after onCreateView has inflated the layout; onResume and
     * onPostExecute both come after that.
     */
    private void updateNewReportsBadge() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing preference counts as no new reports, so the badge stays hidden until something
        // sets the flag.
        final boolean newReports = prefs.getBoolean("PREF_NEW_REPORTS_AVAILABLE", false);

        TextView newReportsBadge = (TextView) rootView.findViewById(R.id.textViewReportsRequestTitle);
        newReportsBadge.setVisibility(newReports ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSectionChanged(int section) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without this call the menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_map, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_reports, container, false);

        // Impostazione del titolo
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_section3);

        alertListFragment = new AlertListFragment();
        // Each time the view is created, a new child list is made and replaces any earlier one in
        // the panel.
        getChildFragmentManager().beginTransaction().replace(R.id.reportspanel, alertListFragment).commit();

        alertLoader = new DataSyncManager(getActivity());
        alertLoader.setListener(this);

        // Avvia l'aggiornamento, se necessario
        if (AlertStore.isEmpty(getActivity()))
            alertLoader.startSync(0);
        return rootView;
    }

    @Override
    public void onDestroy() {

        ((MainActivity) getActivity()).drawerToggle.setDrawerIndicatorEnabled(true);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_update:
                refreshReports();
                break;

            // Richiede la mappa
            case R.id.menu_map:
                MapFragment mapFragment = new MapFragment();
                final FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = manager.beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, mapFragment).addToBackStack(null).commit();
                break;

            default:
                // Items not handled here go to the default handling, and its result is returned
                // instead of true.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        MeteoUtils.noOpContext(getActivity());
        updateNewReportsBadge();
        super.onResume();
    }

    public void refreshReports() {

        // Recupera gli eventi
        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setIndeterminate(true);
        progress.setMessage(getResources().getString(R.string.downloading_data));
        progress.setCancelable(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                ReportDownloader.cancelled = true;
            }
        });
        progress.show();
        // Reset after the dialog is shown, so a cancel from an earlier refresh does not stop this
        // new download.
        ReportDownloader.cancelled = false;
        // The application context stays valid while the fragment is detached or recreated.
        final Context context = getActivity().getApplicationContext();

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // Order matters: the stored alerts are cleared and the notifications refreshed
                // before the download refills the store.
                AlertStore.clearAlerts(context);
                AlertStore.refreshNotifications(context);
                // The new-reports flag is cleared only when downloadReports returns 0; any other
                // result leaves the badge as it was.
                if (ReportDownloader.downloadReports(context) == 0) {

                    // Ripristina il flag delle notifiche di nuovi dati
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    final SharedPreferences.Editor ed = prefs.edit();
                    ed.putBoolean("PREF_NEW_REPORTS_AVAILABLE", false);
                    // commit writes synchronously, which is acceptable because this runs off the
                    // UI thread.
                    ed.commit();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // This runs on the UI thread after the background work ends, whether the download
                // succeeded, failed or was cancelled. A detached fragment has no badge to refresh.
                progress.dismiss();
                if (isAdded())
                    updateNewReportsBadge();
            }
        }.execute(null, null, null);
    }
}
