/*
 * Lists weather alert rows from MeteoProvider, newest first, and opens a detail fragment when one
 * is tapped. onActivityCreated creates the adapter with no cursor and starts loader 0.
 * onCreateLoader then builds the SQL selection from historyMode and the user's filter preferences,
 * and onLoadFinished swaps the loaded cursor into AlertAdapter. Each row is decoded by
 * readAlertRow, which both bindView and onListItemClick use, so the loader projection and the
 * positions of the array it returns must stay in step. The delete methods remove rows by age, or
 * all rows, from both the alert and map-link tables.
 */
package app.alerts.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.alerts.Bulletin;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.database.MeteoProvider;

import java.util.Calendar;
import java.util.Date;

public class AlertListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Created in onActivityCreated; the loader callbacks dereference it, which is why initLoader
     * is called only after it is set.
     */
    public AlertAdapter adapter;

    Handler handler;
	
	boolean started;
	
	/**
	 * Chooses both the query and the empty-list text; it must be set before onActivityCreated,
	 * since both are read there or in onCreateLoader.
	 */
	public boolean historyMode;

    public AlertListFragment() {
        started = false;
		historyMode = false;
		handler = new Handler();
    }

    /**
     * Caches a row's child views so bindView does not search the view tree for every row; newView
     * stores it as the view's tag.
     */
    public static class AlertViewHolder {
        public final TextView dateView;
        public final TextView timeView;
        public final TextView dayView;
        public final TextView titleView;
        public final TextView messageView;
        public final ImageView iconView;
        public final Drawable defaultIcon;
        public final Drawable alternateIcon;

        public AlertViewHolder(Context context, View view) {
            dateView = (TextView) view.findViewById(R.id.rawDate);
            timeView = (TextView) view.findViewById(R.id.time);
            dayView = (TextView) view.findViewById(R.id.day);
            titleView = (TextView) view.findViewById(R.id.title);
            messageView = (TextView) view.findViewById(R.id.message);

            // Both drawables are loaded once per holder, that is, once per created row view.
            defaultIcon = context.getResources().getDrawable(R.drawable.v);
            alternateIcon = context.getResources().getDrawable(R.drawable.v2);
            iconView = (ImageView) view.findViewById(R.id.icon);
        }
    }

    /**
     * Reads columns by position, so the cursor must have the column order of the projection in
     * onCreateLoader (1 info, 2 datetime, 3 type, 4 title, 5 enti1, 6 latitude, 7 longitude, 8
     * location_type) and be positioned on a row. Returns, in order: date, weekday and time
     * strings, type, title, message, Date, ente, latitude, longitude and location type.
     */
    private Object[] readAlertRow(Cursor cursor) {

        String message = cursor.getString(1);
        // datetime holds epoch milliseconds, which are formatted three ways below with the formats
        // kept in MeteoUtils.
        Date date = new Date(cursor.getLong(2));
        String dateStr = MeteoUtils.dateFormat.format(date);
        String dayStr = MeteoUtils.weekdayFormat.format(date);
        String timeStr = MeteoUtils.timeFormat.format(date);
        int type = cursor.getInt(3);
        String title = cursor.getString(4);
        int ente = cursor.getInt(5);
        float latitude = cursor.getFloat(6);
        float longitude = cursor.getFloat(7);
        int location_type = cursor.getInt(8);
		
		return new Object[]{dateStr, dayStr, timeStr, type, title, message, date, ente, latitude, longitude, location_type};
    }

    /**
     * Overrides both row hooks of SimpleCursorAdapter: newView inflates a row and attaches its
     * holder, and bindView fills that row from readAlertRow.
     */
    class AlertAdapter extends SimpleCursorAdapter {
			
        public AlertAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        /**
         * Bind an existing view to the data pointed to by cursor
         * @param view Existing view, returned earlier by newView
         * @param context Interface to application's global information
         * @param cursor The cursor from which to get the data. The cursor is already
         * moved to the correct position.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Text colour by type: 2 is yellow, 3 is red, 6 is green when ente is 4 and a fixed
            // opaque ARGB colour otherwise; any other type is white.
            int color;
            // The tag is set in newView, so every view bound here must have been created by this
            // adapter.
            AlertViewHolder holder = (AlertViewHolder) view.getTag();

			Object[] rowData = readAlertRow(cursor);
			
			int type = (Integer)rowData[3];
			int ente = (Integer)rowData[7];
            switch (type) {
                case 2:
                    color = Color.YELLOW;
                    break;
                case 3:
                    color = Color.RED;
                    break;
                case 6:
                    if (ente == 4) {
                        color = Color.GREEN;
                    } else {
                        color = 0xFFFF8000;
                    }
                    break;
                default:
                    color = Color.WHITE;
                    break;
            }

            holder.dateView.setTextColor(color);
            holder.dateView.setText((String) rowData[0]);
            holder.timeView.setTextColor(color);
            holder.timeView.setText((String)rowData[1]);
            holder.dayView.setTextColor(color);
            holder.dayView.setText((String)rowData[2]);
			
            holder.titleView.setTextColor(color);
			// Rows are recycled, so the icon is hidden first and turned back on only by a branch
			// that sets one; otherwise a reused view would keep an earlier row's icon.
			holder.iconView.setVisibility(View.GONE);
            // Type 6 with an ente other than 4 uses Bulletin's region name as the title and the
            // title column as the message; for example, type 6 with ente 9 gets regionNameUpper(9)
            // and the first matching icon below.
            if ((type == 6) && (ente != 4)) {
                holder.titleView.setText(Bulletin.regionNameUpper(ente));
                holder.messageView.setText(Html.fromHtml((String)rowData[4]));
				// The checks run in order and the first match wins, so an ente matching more than
				// one keeps the earlier icon.
				if (Bulletin.isType5(ente)) {
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(R.drawable.v5);
				} else if (Bulletin.isType6(ente)) {
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(R.drawable.v6);
				} else if (Bulletin.isType7(ente)) {
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(R.drawable.v7);
				} else if (Bulletin.isType8(ente)) {
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(R.drawable.v8);
				} else if (Bulletin.isType9(ente)) {
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(R.drawable.v9);
				} else if (Bulletin.isType10(ente)) {
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(R.drawable.v10);
				} else if (Bulletin.isType12(ente)) {
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(R.drawable.v12);
				} else if (Bulletin.isType13(ente)) {
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(R.drawable.v13);
				} else if (Bulletin.isType14(ente)) {
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(R.drawable.v14);
				} else if (Bulletin.isType15(ente)) {
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(R.drawable.v15);
				} else if (Bulletin.isType16(ente)) {
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(R.drawable.v16);
				} else if (Bulletin.isType17(ente)) {
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(R.drawable.v17);
				} else if (Bulletin.isType18(ente)) {
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(R.drawable.v18);
				} else if (Bulletin.isType19(ente)) {
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(R.drawable.v19);
				} else if (Bulletin.isType20(ente)) {
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(R.drawable.v20);
				}
            } else {
				// Types 1 and 2 get the v_new icon; other types, including type 6 with ente 4,
				// show title and message with no icon.
				if ((type == 1) || (type == 2)) {
					holder.titleView.setText((String)rowData[4]);
					holder.messageView.setText(Html.fromHtml((String)rowData[5]));
                    
					holder.iconView.setVisibility(View.VISIBLE);
					holder.iconView.setImageResource(R.drawable.v_new);
                                        
				} else {
					holder.titleView.setText((String)rowData[4]);
					holder.messageView.setText(Html.fromHtml((String)rowData[5]));
				}
			}
        }

        /**
         * Makes a new view to hold the data pointed to by cursor.
         * @param context Interface to application's global information
         * @param cursor The cursor from which to get the data. The cursor is already
         * moved to the correct position.
         * @param parent The parent to which the new view is attached to
         * @return the newly created view.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates the row without attaching it to parent, since the list attaches it, and
            // tags it with a new holder for bindView.
            View view;
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.list_item_alert_horizontal, parent, false);
            AlertViewHolder holder = new AlertViewHolder(context, view);
            view.setTag(holder);
            return view;
        }
    }

	/**
	 * Joins SQL conditions with OR and no parentheses, and a null condition is replaced by the new
	 * one; null then "a" gives "a", and adding "b" then gives "a OR b".
	 */
	private String appendOrCondition(String condition, String added) {
		if (condition == null) {
            condition = added;
        } else {
            condition += " OR " + added;
        }
		return condition;
	}
	
	/**
	 * swapCursor hands back the old cursor without closing it, leaving that to the loader that
	 * owns it.
	 */
	public void setAlertCursor(Loader loader, Cursor data) {
		adapter.swapCursor(data);
    }
	
	@Override
	public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list stops
        // reading from it.
        adapter.swapCursor(null);
    }
	
	@Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks use the raw LoaderCallbacks type, so the result arrives untyped; it is the
        // Cursor produced by the CursorLoader below.
        setAlertCursor(loader, (Cursor) data);
    }

	@Override
    public Loader onCreateLoader(int id, Bundle args) {
        // _id sits at index 0 because the cursor adapter needs it as the row id, ahead of the
        // columns that readAlertRow reads from index 1.
        String[] projection = {
            "_id",
            "info",
            "datetime",
            "type",
            "title",
            "enti1",
            "latitude",
            "longitude",
            "location_type"
        };

		String selection = null;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// History mode shows types up to 3, plus enti1 4 rows unless the filter_alerts preference
		// is off; with it on the selection is "type <= 3 OR enti1 == 4 ".
		if (historyMode) {
			boolean showAlerts = sp.getBoolean(getResources().getString(R.string.filter_alerts), true);
			selection = "type <= 3";
			
			if (showAlerts)
				selection = appendOrCondition(selection, "enti1 == 4 ");
		} else {
			// The live list starts from enti1 -1 rows and adds one OR term per region preference
			// that is on, each defaulting to off; with only the Piemonte and Lombardia keys on it
			// reads "enti1 == -1  OR enti1 == 1  OR enti1 == 3 ".
			selection = appendOrCondition(selection, "enti1 == -1 ");
		
			if (sp.getBoolean(getResources().getString(R.string.filter_piemonte), false))
				selection = appendOrCondition(selection, "enti1 == 1 ");
			
			if (sp.getBoolean(getResources().getString(R.string.filter_valle_daosta), false))
				selection = appendOrCondition(selection, "enti1 == 2 ");
			
			if (sp.getBoolean(getResources().getString(R.string.filter_lombardia), false))
				selection = appendOrCondition(selection, "enti1 == 3 ");
			
			if (sp.getBoolean(getResources().getString(R.string.filter_veneto), false))
				selection = appendOrCondition(selection, "enti1 == 5 ");
			
			if (sp.getBoolean(getResources().getString(R.string.filter_province_autonome), false))
				selection = appendOrCondition(selection, "enti1 == 6 ");
			
			if (sp.getBoolean(getResources().getString(R.string.filter_friuli), false))
				selection = appendOrCondition(selection, "enti1 == 7 ");
			
			if (sp.getBoolean(getResources().getString(R.string.filter_liguria), false))
				selection = appendOrCondition(selection, "enti1 == 8 ");
			
			if (sp.getBoolean(getResources().getString(R.string.filter_emilia_romana), false))
				selection = appendOrCondition(selection, "enti1 == 9 ");
			
			if (sp.getBoolean(getResources().getString(R.string.filter_toscana), false))
				selection = appendOrCondition(selection, "enti1 == 10 ");
			
			if (sp.getBoolean(getResources().getString(R.string.filter_umbria), false))
				selection = appendOrCondition(selection, "enti1 == 11 ");
			
			if (sp.getBoolean(getResources().getString(R.string.filter_marche), false))
				selection = appendOrCondition(selection, "enti1 == 12 ");
			
			if (sp.getBoolean(getResources().getString(R.string.filter_lazio), false))
				selection = appendOrCondition(selection, "enti1 == 13 ");
			
			if (sp.getBoolean(getResources().getString(R.string.filter_abruzzo), false))
				selection = appendOrCondition(selection, "enti1 == 14 ");
			
			if (sp.getBoolean(getResources().getString(R.string.filter_campania), false))
				selection = appendOrCondition(selection, "enti1 == 15 ");
			
			if (sp.getBoolean(getResources().getString(R.string.filter_basilicata), false))
				selection = appendOrCondition(selection, "enti1 == 16 ");
			
			if (sp.getBoolean(getResources().getString(R.string.filter_molise), false))
				selection = appendOrCondition(selection, "enti1 == 17 ");
			
			if (sp.getBoolean(getResources().getString(R.string.filter_sicilia), false))
				selection = appendOrCondition(selection, "enti1 == 18 ");
			
			if (sp.getBoolean(getResources().getString(R.string.filter_calabria), false))
				selection = appendOrCondition(selection, "enti1 == 19 ");
			
			if (sp.getBoolean(getResources().getString(R.string.filter_puglia), false))
				selection = appendOrCondition(selection, "enti1 == 20 ");
		}
		
        // Newest rows first, which is also the order the positions in onListItemClick refer to.
        String sort = "datetime DESC";
        return new CursorLoader(getActivity(),
                MeteoProvider.meteoUri,
                projection,
                selection,
                null,
                sort);
    }
	
	@Override
    public void onActivityCreated(Bundle state) {
        
		super.onActivityCreated(state);
		String[] projection = {
            "info",
            "datetime",
            "type",
            "title",
            "enti1",
            "latitude",
            "longitude",
            "location_type"
		};
		
		// One target view for each of the eight columns, since SimpleCursorAdapter pairs the two
		// arrays entry by entry.
		int[] to = {R.id.message, R.id.message, R.id.message, R.id.message, R.id.message, R.id.message, R.id.message, R.id.message};
		
		// Starts with no cursor; the loader result is swapped in later through setAlertCursor.
		adapter = new AlertAdapter(getActivity(), R.layout.list_item_alert_horizontal, null, projection, to, 0);
		
        setListAdapter(adapter);
		getListView().setDivider(new ColorDrawable(Color.WHITE));
		getListView().setDividerHeight(1);
		
        // Id 0 with this fragment as callbacks: onCreateLoader builds the query, and the result
        // arrives in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
	
		// The ListFragment shows this text while the adapter has no rows.
		setEmptyText(getText(historyMode ? R.string.history : R.string.alertlist));
    }
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        MainActivity main = (MainActivity) getActivity();
        Fragment fragment = new AreaFilter();
        // The adapter's item at a position is its cursor moved to that row, so readAlertRow reads
        // the tapped alert.
        Object[] rowData = readAlertRow((Cursor)adapter.getItem(position));
		
        int type = (Integer)rowData[3];
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        // The header joins date, weekday and time with spaces, and types 3 and 6 add the title on
        // a second line.
        String title = rowData[0] + " " + rowData[1] + " " + rowData[2];
		
		if ((type == 3) || (type == 6))
			title += "\n" + rowData[4];
		
        bundle.putString("title", title);
        bundle.putString("nakedtitle", (String)rowData[4]);
        bundle.putString("message", (String)rowData[5]);
        Date date = (Date)rowData[6];
        bundle.putLong("date", date.getTime());
        // id is the row's _id value as supplied by the cursor adapter.
        bundle.putLong("rowid", id);
        bundle.putInt("ente", (Integer)rowData[7]);
        bundle.putFloat("latitude", (Float)rowData[8]);
        bundle.putFloat("longitude", (Float)rowData[9]);
        bundle.putInt("location_type", (Integer)rowData[10]);
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // The drawer indicator is turned off before the replacement, which goes on the back stack
        // so that back returns to this list.
        main.drawerToggle.setDrawerIndicatorEnabled(false);
        fragmentManager.beginTransaction()
            .replace(R.id.content_frame, fragment)
            .addToBackStack(null)
            .commit();
    }

    public void deleteOldAlerts() {
        Calendar cal = Calendar.getInstance();
        // The cutoff is eight days before the current moment, keeping the same time of day.
        cal.add(Calendar.DAY_OF_MONTH, -8);
        deleteAlertsBefore(cal.getTime());
    }

    /**
     * Deletes rows whose datetime in milliseconds is below the cutoff from both the alert and
     * map-link tables; it does nothing when the fragment has no activity.
     */
    public void deleteAlertsBefore(Date date) {
        Context context = getActivity();
        if (context == null) return;
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(MeteoProvider.meteoUri, "datetime<" + date.getTime(), null);
        resolver.delete(MeteoProvider.pcMapsLinksUri, "datetime<" + date.getTime(), null);
    }
	
	/**
	 * Passes a null selection to both tables, which under the ContentResolver convention matches
	 * every row.
	 */
	public void deleteAllAlerts(){
		ContentResolver resolver = getActivity().getContentResolver();
        resolver.delete(MeteoProvider.meteoUri, null, null);
        resolver.delete(MeteoProvider.pcMapsLinksUri, null, null);
	}
}
