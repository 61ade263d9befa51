/*
 * Shows a three-page tabbed pager with sliding tabs, and sends taps on header areas, list dialogs
 * and options-menu items to MainActivity.openMenuSelection as fixed (group, child) pairs.
 * onCreateView inflates the layout, wires the click listeners, builds the TabPagerAdapter with
 * this fragment as its listener, and creates and starts a DataSyncManager that reports back
 * through OnSectionListener. onPause saves the current page to the default SharedPreferences, and
 * onResume restores it. onResume also shows a one-shot service message, prunes old alerts and
 * decides whether to show the notification hint. This class only ever sets firstList and
 * secondList to null, so the alert-list calls run only once something else assigns them.
 */
package app.alerts.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.tabstrip.SlidingTabLayout;

import sync.DataSyncManager;
import sync.OnSectionListener;
import pager.TabPagerAdapter;
import drawer.DrawerHelper;

public class ForecastFragment extends Fragment implements OnSectionListener, DrawerHelper.DrawerListener
{
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
	 * carrying any other code are ignored there.
	 */
	private static final int permissionRequestCode = 1000;
	ViewPager pager;
	TabPagerAdapter pagerAdapter;
	/**
	 * Number of pages handed to TabPagerAdapter; with 3 pages, index 1 set in onCreateView is the
	 * middle tab.
	 */
	int pageCount;
	View rootView;
	SlidingTabLayout tabLayout;
	/**
	 * A new instance is created and started in each onCreateView, with this fragment registered as
	 * its listener.
	 */
	DataSyncManager presenter;
	/**
	 * Both alert lists may be null; menu_list and onResume check each one before calling it.
	 */
	public AlertListFragment firstList;
	public AlertListFragment secondList;
	public ImageSourceFragment helper;

	public ForecastFragment() {
		this.rootView = null;
		this.pageCount = 3;
		this.presenter = null;
		this.firstList = null;
		this.secondList = null;
		this.helper = null;
	}

	/**
	 * Every open* helper funnels through here with a fixed pair. It needs the fragment attached to
	 * a MainActivity: a detached fragment gives a null activity and a NullPointerException, and
	 * any other activity fails the cast.
	 */
	private void navigate(final int group, final int child) {
		((MainActivity)this.getActivity()).openMenuSelection(group, child);
	}

	private void openAbout() {
		this.navigate(5, 0);
	}

	private void openAlertsA() {
		this.navigate(7, 0);
	}

	private void openAlertsB() {
		this.navigate(7, 1);
	}

	private void openDataA() {
		this.navigate(2, 0);
	}

	private void openDataB() {
		this.navigate(2, 1);
	}

	private void openDataC() {
		this.navigate(2, 2);
	}

	private void openDetails() {
		this.navigate(1, 1);
	}

	private void openMap() {
		this.navigate(1, 2);
	}

	private void openOverview() {
		this.navigate(1, 0);
	}

	private void openRadar() {
		this.navigate(7, 5);
	}

	private void openReportA() {
		this.navigate(8, 0);
	}

	private void openReportB() {
		this.navigate(8, 1);
	}

	private void openReportC() {
		this.navigate(8, 2);
	}

	private void openSetup() {
		this.navigate(6, 0);
	}

	/**
	 * Used below API level N and after a denied permission request; the OK listener is empty, so
	 * the button only closes the dialog.
	 */
	private void showNotificationDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setMessage(R.string.allow_notifications).setTitle(R.string.alert_summary);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, final int which) {
			}
		});
		builder.create().show();
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		// Without this, the fragment gets no onCreateOptionsMenu or onOptionsItemSelected calls.
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.refresh, menu);
	}

	@Override
	public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
		this.rootView = layoutInflater.inflate(R.layout.fragment_main, viewGroup, false);
		final androidx.appcompat.app.AppCompatActivity activity = (MainActivity)this.getActivity();
		activity.getSupportActionBar().setTitle("");
		activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
		((RelativeLayout)this.rootView.findViewById(R.id.title_main)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ForecastFragment.this.getActivity());
				final View dialogView = View.inflate(ForecastFragment.this.getActivity(), R.layout.alert_viewmode_browser, null);
				alertDialogBuilder.setView(dialogView);
				final AlertDialog dialog = alertDialogBuilder.show();
				((ListView)dialogView.findViewById(R.id.lvAlerts)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView adapterView, final View view, final int position, final long id) {
						// Dismissing first closes the dialog for every row, including rows beyond
						// 1 that have no action.
						dialog.dismiss();
						if (position == 0) {
							ForecastFragment.this.openAlertsA();
							return;
						}
						if (position != 1) {
							return;
						}
						ForecastFragment.this.openAlertsB();
					}
				});
			}
		});
		((RelativeLayout)this.rootView.findViewById(R.id.menu_area)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ForecastFragment.this.getActivity());
				final View dialogView = View.inflate(ForecastFragment.this.getActivity(), R.layout.alert_menu_browser, null);
				alertDialogBuilder.setView(dialogView);
				final AlertDialog dialog = alertDialogBuilder.show();
				((ListView)dialogView.findViewById(R.id.lvAlerts)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView adapterView, final View view, final int position, final long id) {
						dialog.dismiss();
						switch (position) {
							case 1: {
								ForecastFragment.this.openDataB();
								break;
							}
							case 2: {
								ForecastFragment.this.openDataC();
								break;
							}
							case 3: {
								ForecastFragment.this.openSetup();
								break;
							}
							case 4: {
								ForecastFragment.this.openRadar();
								break;
							}
							case 5: {
								ForecastFragment.this.openAbout();
								return;
							}
							case 0: {
								ForecastFragment.this.openDataA();
								break;
							}
						}
					}
				});
			}
		});
		((RelativeLayout)this.rootView.findViewById(R.id.footer_main)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				((MainActivity)ForecastFragment.this.getActivity()).openMenuSelection(4, 0);
			}
		});
		((TextView)this.rootView.findViewById(R.id.textNotify)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// From API level N upward the runtime request is made and its answer comes to
				// onRequestPermissionsResult; below that, the explanatory dialog appears at once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					ForecastFragment.this.requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, ForecastFragment.permissionRequestCode);
					return;
				}
				ForecastFragment.this.showNotificationDialog();
			}
		});
		// Page titles come from the fragment_titles array, and the child fragment manager ties the
		// page fragments to this fragment's lifecycle.
		this.pagerAdapter = new TabPagerAdapter(this.getChildFragmentManager(), this.getResources().getStringArray(R.array.fragment_titles), this.pageCount);
		// The adapter gets this fragment as its listener before the pager is given the adapter.
		this.pagerAdapter.listener = this;
		(this.pager = (ViewPager)this.rootView.findViewById(R.id.view_pager)).setAdapter(this.pagerAdapter);
		(this.tabLayout = (SlidingTabLayout)this.rootView.findViewById(R.id.sliding_tabs)).setDistributeEvenly(true);
		this.tabLayout.setViewPager(this.pager);
		// This default page lasts only until onResume, which selects the saved page, or page 0
		// when none is stored.
		this.pager.setCurrentItem(1);
		(this.presenter = new DataSyncManager(this.getActivity())).setListener(this);
		// The presenter is started only after the pager and tabs are built, so its callbacks
		// arrive once the views exist.
		this.presenter.start();
		return this.rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		// menu_list clears every alert in both lists. Other ids go through the switch, where
		// unknown ids do nothing. The result of super is always returned, so this method itself
		// never marks an item as handled.
		if (itemId == R.id.menu_list) {
			if (this.firstList != null) {
				this.firstList.deleteAllAlerts();
			}
			if (this.secondList != null) {
				this.secondList.deleteAllAlerts();
			}
		}
		else {
			switch (itemId) {
				default: {
					break;
				}
				case R.id.menu_data_c: {
					this.openReportC();
					break;
				}
				case R.id.menu_overview: {
					this.openOverview();
					break;
				}
				case R.id.menu_details: {
					this.openDetails();
					break;
				}
				case R.id.menu_map:
					this.openMap();
					break;
				case R.id.menu_data_a:
					this.openReportA();
					break;
				case R.id.menu_data_b:
					this.openReportB();
					break;
				case R.id.menu_dataview:
					this.navigate(9, 0);
					break;
				case R.id.menu_trendview:
					this.navigate(12, 0);
					break;
				case R.id.menu_trendmap:
					this.navigate(10, 0);
					break;
				case R.id.menu_refresh:
					// Refresh starts a download with a progress display through MainActivity's
					// static helper, passing the current activity.
					MainActivity.downloadListWithProgress(this.getActivity());
					break;
			}
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		// Saves the selected page index so onResume can select it again; for example, leaving on
		// page 2 stores 2. commit writes synchronously. The pager must already exist, so this
		// depends on onCreateView having run.
		final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).edit();
		edit.putInt(this.getResources().getString(R.string.prefs_record), this.pager.getCurrentItem());
		edit.commit();
		((MainActivity)this.getActivity()).getSupportActionBar().setHomeAsUpIndicator(null);
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Only the first permission's result is checked, and an empty result array is ignored.
		if (requestCode == ForecastFragment.permissionRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
			this.showNotificationDialog();
		}
	}

	@Override
	public void onResume() {
		((MainActivity)this.getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.white_menu_draw);
		MeteoUtils.noOpContext(this.getActivity());
		final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		// The message is shown once: when it is non-empty it is displayed and then overwritten
		// with "", so the next resume hides the view. An empty value hides the view at once.
		final String serviceMessage = defaultSharedPreferences.getString("PREF_SERVICE_MESSAGE", "");
		final TextView textView = (TextView)this.rootView.findViewById(R.id.textService);
		textView.setText(serviceMessage);
		if (serviceMessage.length() > 0) {
			textView.setVisibility(View.VISIBLE);
			final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
			edit.putString("PREF_SERVICE_MESSAGE", "");
			edit.commit();
		}
		else {
			textView.setVisibility(View.GONE);
		}
		if (this.pager != null) {
			// Restores the page saved in onPause; with no saved value this yields 0, the first
			// page.
			this.pager.setCurrentItem(defaultSharedPreferences.getInt(this.getResources().getString(R.string.prefs_record), 0));
		}
		super.onResume();
		// Old alerts are pruned on each resume, after super.onResume, in each list that is set.
		if (this.firstList != null) {
			this.firstList.deleteOldAlerts();
		}
		if (this.secondList != null) {
			this.secondList.deleteOldAlerts();
		}
		// areNotificationsEnabled needs API level 24, so below N the hint keeps its layout
		// visibility. Both preferences default to true, so with no saved choice the hint appears
		// whenever the system blocks notifications.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			final TextView notifyHint = (TextView)this.rootView.findViewById(R.id.textNotify);
			final NotificationManager notificationManager = (NotificationManager)this.getContext().getSystemService("notification");
			// Show the hint only when some notifications are wanted but the system blocks them
			if ((defaultSharedPreferences.getBoolean(this.getString(R.string.prefs_notify_alerts), true) || defaultSharedPreferences.getBoolean(this.getString(R.string.prefs_notify_reports), true)) && !notificationManager.areNotificationsEnabled()) {
				notifyHint.setText(Html.fromHtml(this.getString(R.string.notifications_disabled), Html.FROM_HTML_MODE_LEGACY));
				notifyHint.setVisibility(View.VISIBLE);
				// Returning here skips the GONE call below, so the hint stays visible.
				return;
			}
			notifyHint.setVisibility(View.GONE);
		}
	}

	/**
	 * Tab selection needs no handling here; the pager itself tracks the current page.
	 */
	@Override
	public void onTabSelected(final int position) {
	}
}
