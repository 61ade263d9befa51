/*
 * Shows weather imagery as a ground overlay on a map view: a regional map, a national map,
 * meteogram-style radar frames or a looping nowcast animation, chosen by the integer type
 * argument. onCreateView reads the arguments, wires the legend toggle, transparency seek bar and
 * map-mode button, and requests the map; onMapLoaded then centers the camera once and either
 * starts the animation (type 3) or loads a single overlay. Single overlays come from fetchFrame,
 * which downloads one image from the static url and may warp it with a mesh, or composes a radar
 * frame from WMS tiles through buildFrame and buildRadarFrame. The static fields url and
 * overlayBitmap carry data between background tasks and the UI thread. The animation runs until
 * onPause sets paused.
 */
package radar;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

import app.alerts.ui.ImageSourceFragment;
import app.alerts.ui.InfoFragment;
import app.alerts.ui.MeteoUtils;
import app.alerts.ui.WeatherMapFragment;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import androidx.core.content.ContextCompat;

/**
 * Each instance's behaviour is fixed by the "type" argument read in onCreateView; the static
 * helpers can also be called without an instance, but buildRadarFrame needs mainActivity set when
 * it draws the base map.
 */
public class RadarFragment extends Fragment
{
	private View 		rootView	= null;
	private GoogleMap 	map			= null;
	private MapView 	mapView		= null;
	/**
	 * Shared by loadOverlay and startAnimation; each run replaces it with a new dialog, and both
	 * tasks dismiss whichever dialog is current.
	 */
	ProgressDialog		progressDialog = null;
	/**
	 * Set in onCreateView and cleared after the first camera setup, so a later map callback leaves
	 * the user's camera alone.
	 */
	boolean				cameraPending = false;
	/**
	 * Static, so it outlives the fragment and is shared by every instance; onCreateView writes it
	 * for type 0, loadOverlay for types 1 and 2, and fetchFrame reads this field rather than its
	 * own URL parameter.
	 */
	static String 		url;
	/**
	 * Range 0 (opaque) to 1 (fully transparent), derived from an alpha in setOverlayAlpha and
	 * reapplied to each new overlay.
	 */
	float				transparency;
	boolean				legendExpanded = false;
	GroundOverlay 		overlay = null;
	/**
	 * Written by background threads (loadFrame, loadOverlay) and read on the UI thread; the
	 * animation passes the frame through publishProgress so each update draws the frame it was
	 * sent with.
	 */
	static Bitmap		overlayBitmap;
	boolean				loading = false;
	/**
	 * 0 regional map, 1 national map with dated bulletins, 2 and 3 composed radar frames (3
	 * animated), 4 handled only in fetchFrame.
	 */
	int					type = 0;
	int					subtype = 0;
	Date				date = null;
	public static MainActivity mainActivity;
	boolean				normalMapMode = false;
	/**
	 * Read by the animation loop at the start of each cycle; a frame already downloading still
	 * finishes before the loop stops.
	 */
	boolean 			paused = false;

	/**
	 * Composes a 4x4 grid of 256-pixel tiles onto a 1024x1024 canvas. Returns a 3-slot array: slot
	 * 0 is 0 on success or 2 on any I/O error, slot 1 the image, slot 2 the border tiles for
	 * reuse; on error slots 1 and 2 stay null. Passing tiles skips the border downloads, so a
	 * caller can fetch them once per run.
	 */
	static public Object [] buildRadarFrame(String nowcastTime, boolean bitmapOnly, Bitmap [][] tiles, int nowcastSource)
	{
		final int tileCountX = 4, tileCountY = 4;
		final int tileSize = 256;
		final int canvasSizeX = tileSize * tileCountX, canvasSizeY = tileSize * tileCountY;
		// The base map is drawn at this offset, and the final crop starts at the same point so the
		// crop lines up with it.
		final int baseMapOffsetX = 300, baseMapOffsetY = 110;
		Object [] result = new Object[3];

		// create radar image
		Bitmap largeBitmap = Bitmap.createBitmap(canvasSizeX, canvasSizeY, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(largeBitmap);

		if(!bitmapOnly)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inScaled false keeps the drawable at its stored pixel size instead of scaling by
			// screen density, so the fixed offsets and crop stay valid.
			options.inScaled = false;
			Bitmap baseMap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.base_map, options);
			canvas.drawBitmap(baseMap, new Rect(0,0, baseMap.getWidth(), baseMap.getHeight()), new Rect(baseMapOffsetX, baseMapOffsetY, baseMap.getWidth() + baseMapOffsetX, baseMap.getHeight() + baseMapOffsetY), null);
		}

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setTextSize(24);
		// Draws a white outline one pixel inside the canvas edge; the paint's text size is never
		// used for text here.
		canvas.drawRect(0, 0, canvasSizeX-1, canvasSizeY-1, paint);

		// A null array means this call downloads the border layer and fills a fresh array; a
		// passed array is drawn as is without network access.
		boolean loadTiles = (tiles == null);

		if (loadTiles)
		{
			tiles = new Bitmap[tileCountX][tileCountY];
		}

		for (int x = 0; x < tileCountX; x++)
		{
			for (int y = 0; y < tileCountY; y++)
			{
				final int radarOriginY = 5635549;
				final int tileSpan = 626172;
				String urlString;
				// Bounding box of tile (x, y) in EPSG:3857 units: y grows downward, so row 0 is
				// the top. For x=1, y=2 this gives minX 626172, maxX 1252344, minY 4383205, maxY
				// 5009377.
				int minX = x * tileSpan;
				int maxX = (x+1) * tileSpan;
				int minY = -y * tileSpan + radarOriginY;
				int maxY = (-y+1) * tileSpan + radarOriginY;

				// regional borders layer, downloaded once and reused for later frames
				if(loadTiles)
				{
					urlString = "https://radar-geowebcache.protezionecivile.it/service/wms?service=WMS&request=GetMap&layers=radar%3Aregioni&styles=&format=image%2Fpng&transparent=true&version=1.1.1&tiled=true&width=256&height=256&srs=EPSG%3A3857&bbox=" + minX + "," + minY + "," + maxX + "," + maxY;

					try
					{
						URL url = new URL(urlString);
						HttpURLConnection c = (HttpURLConnection) url.openConnection();
						c.setDefaultUseCaches(false);
						c.setUseCaches(false);
						c.setDoInput(true);
						c.connect();
						InputStream in = c.getInputStream();
						Bitmap myBitmap = BitmapFactory.decodeStream(in);
						c.disconnect();
						// decodeStream gives null for a body that is no image; the null stays in
						// the array, and later frames skip that slot instead of downloading it
						// again.
						tiles[x][y] = myBitmap;

						if (myBitmap != null)
						{
							canvas.drawBitmap(myBitmap, x * tileSize, y * tileSize, null);
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// Any failed tile abandons the whole frame, so a caller never gets a
						// half-drawn image with code 0.
						result[0] = 2;
						return result;
					}
				}
				else
				{
					Bitmap tile = tiles[x][y];

					if (tile != null)
					{
						canvas.drawBitmap(tile, x * tileSize, y * tileSize, null);
					}
				}

				// Source 0 fetches the radar layer tile by tile with the same bounding box, drawn
				// over the border tile.
				if(nowcastSource == 0)
				{
					urlString = "https://radar-geowebcache.protezionecivile.it/service/wms?service=WMS&request=GetMap&layers=radar%3Avmi&styles=&format=image%2Fpng&transparent=true&version=1.1.1&tiled=true&time="
							+ nowcastTime + "&width=256&height=256&srs=EPSG%3A3857&bbox=";
					urlString += minX + "," + minY + "," + maxX + "," + maxY;

					try
					{
						URL url = new URL(urlString);
						HttpURLConnection c = (HttpURLConnection) url.openConnection();
						c.setDefaultUseCaches(false);
						c.setUseCaches(false);
						c.setDoInput(true);
						c.connect();
						InputStream in = c.getInputStream();
						Bitmap myBitmap = BitmapFactory.decodeStream(in);
						c.disconnect();

						if (myBitmap != null)
						{
							canvas.drawBitmap(myBitmap,x * tileSize, y * tileSize, null);
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
						result[0] = 2;
						return result;
					}
				}
			}
		}

		// add rainviewer radar layer
		if(nowcastSource == 1)
		{
			try
			{
				final int mapSize = 1024;
				String urlString = "https://tilecache.rainviewer.com/v2/radar/" + nowcastTime + "/" + mapSize + "/4/40.979897/11.249998/2/1_1_0.png";
				URL url = new URL(urlString);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setDefaultUseCaches(false);
				c.setUseCaches(false);
				c.setDoInput(true);
				c.connect();
				InputStream in = c.getInputStream();
				Bitmap myBitmap = BitmapFactory.decodeStream(in);
				c.disconnect();

				// A body that is no image is reported as an I/O error, like a failed download.
				if (myBitmap == null)
				{
					throw new IOException("wxapp: decodeStream failed");
				}

				Paint alphaPaint = new Paint();
				// Alpha 192 of 255 draws the radar at about 75% opacity so the borders beneath
				// stay visible.
				alphaPaint.setAlpha(192);
				canvas.drawBitmap(myBitmap, 0, 0, alphaPaint);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				result[0] = 2;
				return result;
			}
		}

		result[0] = 0;

		// bitmapOnly returns the full 1024x1024 canvas; otherwise a 550x768 window starting at
		// (300, 110) is cut out, ending at (850, 878), inside the canvas bounds.
		if(bitmapOnly)
		{
			result[1] = largeBitmap;
		}
		else
		{
			final int cropWidth = 550, cropHeight = 768;
			result[1] = Bitmap.createBitmap(largeBitmap, baseMapOffsetX, baseMapOffsetY, cropWidth, cropHeight);
		}

		// Returned on success even when bitmapOnly, so the animation can reuse the border tiles.
		result[2] = tiles;
		return result;
	}

	/**
	 * Returns the time of the newest frame expected to exist: source 0 first steps back 25
	 * minutes, then the minute is rounded down to a multiple of 5 and seconds cleared. At
	 * 14:37:42, source 1 gives 14:35:00 and source 0 gives 14:10:00. Also stores the formatted
	 * time in ImageSourceFragment.lastSourceText for titles.
	 */
	private static Calendar getLatestFrameTime(Context context)
	{
		Calendar cal = Calendar.getInstance();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		// The preference is stored as a string, with "1" as the default when unset.
		if(Integer.valueOf(sharedPreferences.getString(context.getString(R.string.key_pref_nowcast_source), "1")) == 0)
		{
			cal.add(Calendar.MINUTE, -25);
		}

		cal.add(Calendar.MINUTE, -(cal.get(Calendar.MINUTE) % 5));
		cal.set(Calendar.SECOND, 0);
		ImageSourceFragment.lastSourceText = MeteoUtils.dateTimeFormat.format(cal.getTime());
		return cal;
	}

	/**
	 * Plays the nowcast loop: shows a progress dialog, then a background task builds frames at
	 * 5-minute steps over the last two hours and pushes each one to the UI thread, restarting from
	 * the oldest frame until paused is set.
	 */
	private void startAnimation()
	{
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getResources().getString(R.string.loading_bulletin));
		progressDialog.setCancelable(true);
		// The listener is empty, so cancelling only closes the dialog while frames keep loading.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// closing the dialog does not stop loading
			}
		});
		progressDialog.show();

		AsyncTask<Void,Object,Void> dlTask = new AsyncTask<Void,Object,Void>()
		{
			// Captured in onPreExecute on the UI thread and only used from onProgressUpdate.
			TextView titleView;
			Calendar currentTime = Calendar.getInstance();
			String title = "";

			@Override
			protected Void doInBackground(Void... unnamed)
			{
				Bitmap [][] tiles = null;
				Calendar latestTime = Calendar.getInstance();
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
				int nowcastSource = Integer.valueOf(sharedPreferences.getString(getString(R.string.key_pref_nowcast_source), "1"));

				if(nowcastSource == 0)
				{
					latestTime.add(Calendar.MINUTE, -25);
				}

				// Same rounding as getLatestFrameTime, repeated here so lastSourceText is left
				// untouched by the animation.
				latestTime.add(Calendar.MINUTE, -(latestTime.get(Calendar.MINUTE) % 5));
				latestTime.set(Calendar.SECOND, 0);

				// lastFrameTime keeps the latest frame time, which ends each cycle. latestTime is then
				// moved back two hours and becomes the start of the loop.
				Calendar lastFrameTime = Calendar.getInstance();
				lastFrameTime.setTime(latestTime.getTime());
				latestTime.add(Calendar.HOUR, -2);
				// Frames run from latest minus 120 minutes to latest inclusive in 5-minute steps:
				// 25 frames per cycle.
				currentTime.setTime(latestTime.getTime());

				while(true)
				{
					// Checked only at the top of each iteration, so after onPause the current
					// frame finishes before the task ends.
					if(paused)
					{
						break;
					}

					// After the first successful frame the border tiles are reused; a failed frame
					// returns null, so the next frame downloads the borders again.
					tiles = loadFrame(currentTime, tiles, nowcastSource);
					// The frame and its time go with the update, since this thread moves on to the next.
					publishProgress(overlayBitmap, currentTime.getTime());
					currentTime.add(Calendar.MINUTE, 5);

					// Past the last frame the loop rewinds to the oldest frame and waits 500 ms,
					// giving a short pause between cycles.
					if(currentTime.compareTo(lastFrameTime) > 0)
					{
						currentTime.setTime(latestTime.getTime());

						try
						{
							Thread.sleep(500);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void unused)
			{
				// Runs once the loop ends after paused is set; the dialog is normally gone
				// already, dismissed by the first progress update.
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}

			@Override
			protected void onProgressUpdate(Object... frame)
			{
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}

				// A failed frame arrives as null and is skipped, leaving the previous overlay and
				// title on screen.
				if (frame[0] != null)
				{
					updateOverlay((Bitmap) frame[0]);
					// The title is rebuilt from the text saved in onPreExecute each time, so
					// timestamps replace each other instead of piling up.
					titleView.setText(title + " " + MeteoUtils.dateTimeFormat.format((Date) frame[1]));
				}
			}

			@Override
			protected void onPreExecute()
			{
				titleView = rootView.findViewById(R.id.bar_title);
				title = titleView.getText().toString();
			}
		};

		dlTask.execute();
	}

	/**
	 * Loads one overlay in the background and draws it when done. Type 0 needs a non-empty url
	 * from the arguments; types 1 and 2 set url in the task. Errors are reported through
	 * resultCode: 1 shows a data error, 2 a connection error.
	 */
	private void loadOverlay()
	{
		if((type == 0) && (url == null || url.length() == 0))
		{
			MeteoUtils.showAlertDialog(getActivity(), R.string.data_error, R.string.unable_to_download_map);
			return;
		}

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getResources().getString(R.string.loading_map));
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// closing the dialog does not stop loading
			}
		});
		progressDialog.show();

		AsyncTask<Object,Void,Void> dlTask = new AsyncTask<Object,Void,Void>()
		{
			TextView titleView;
			String title = "";
			int resultCode;

			@Override
			protected Void doInBackground(Object... args)
			{
				// The type passed to execute, which shadows the field here and equals it.
				int type = (Integer)args[0];
				Object[] result;

				if(type == 1)
				{
					// Type 1 bulletins: before 15:00 the previous day's bulletin is used and
					// subtype goes up by one. For a date at 10:00 with subtype 0, the date moves
					// back one day and subtype becomes 1; at subtype 2 nothing earlier is tried
					// and code 1 is reported.
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					int hour = cal.get(Calendar.HOUR_OF_DAY);

					if(hour < 15)
					{
						if(subtype == 2)
						{
							resultCode = 1;
							overlayBitmap = null;
							return null;
						}

						cal.add(Calendar.DATE, -1);
						subtype++;
					}

					date = cal.getTime();
					url = buildWmsUrl(subtype, date);

					if(url == null)
					{
						url = "https://www.protezionecivile.gov.it/sbirulinowxapp.txt";
					}
				}
				else if(type == 2)
				{
					// For type 2, fetchFrame composes a radar frame and does not read this URL.
					url = getResources().getString(R.string.meteogrammi_url);
				}

				result = fetchFrame(RadarFragment.this.getContext(), url, type, subtype);
				resultCode = (Integer)result[0];

				// One retry for a missing type 1 bulletin (code 1, from a not-found response): the
				// date moves back another day and the URL uses subtype + 1, while the subtype
				// field itself stays unchanged.
				if(type == 1 && resultCode == 1 && subtype < 2)
				{
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					cal.add(Calendar.DATE, -1);
					date = cal.getTime();
					url = buildWmsUrl(subtype + 1, date);
					result = fetchFrame(RadarFragment.this.getContext(), url, type, subtype);
					resultCode = (Integer)result[0];
				}

				if(resultCode == 0)
				{
					overlayBitmap = (Bitmap)result[1];
				}
				else
				{
					overlayBitmap = null;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void param)
			{
				progressDialog.dismiss();

				// The type 2 frame came from getLatestFrameTime, which set lastSourceText;
				// onPreExecute cleared it so a failed run leaves no old time in the title.
				if(type == 2)
				{
					titleView.setText(title + " " + ImageSourceFragment.lastSourceText);
				}

				if(resultCode == 1)
				{
					MeteoUtils.showAlertDialog(getActivity(), R.string.data_error, type == 2 ? R.string.unable_to_download_meteogrammi : R.string.unable_to_download_map);
				}
				else if(resultCode == 2)
				{
					MeteoUtils.showAlertDialog(getActivity(), R.string.no_connection_available, R.string.error_connecting_to_server);
				}

				if (overlayBitmap != null)
				{
					updateOverlay(overlayBitmap);
				}
			}

			@Override
			protected void onPreExecute()
			{
				titleView = rootView.findViewById(R.id.bar_title);
				title = titleView.getText().toString();
				// Cleared before the download so only a time set by this run reaches the title.
				ImageSourceFragment.lastSourceText = "";
			}
		};

		dlTask.execute(type);
	}

	/**
	 * The three selectTypeX helpers each forward one index to WeatherMapFragment.fetchBulletin;
	 * the activity argument is not used.
	 */
	public static void selectTypeZero(FragmentActivity activity)
	{
		WeatherMapFragment.fetchBulletin(0);
	}

	public static void selectTypeOne(FragmentActivity activity)
	{
		WeatherMapFragment.fetchBulletin(1);
	}

	public static void selectTypeTwo(FragmentActivity activity)
	{
		WeatherMapFragment.fetchBulletin(2);
	}

	/**
	 * Replaces the content frame with a new type 2 instance without adding it to the back stack;
	 * openType3Fragment does the same for type 3.
	 */
	public static void openType2Fragment(FragmentActivity activity)
	{
		Fragment newFragment = new RadarFragment();
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		Bundle bundle = new Bundle();
		bundle.putString("description", activity.getResources().getString(R.string.meteogrammi));
		bundle.putInt("type", 2);
		newFragment.setArguments(bundle);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.content_frame, newFragment);
		transaction.commit();
	}

	public static void openType3Fragment(FragmentActivity activity)
	{
		Fragment newFragment = new RadarFragment();
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		Bundle bundle = new Bundle();
		bundle.putString("description", activity.getResources().getString(R.string.nowcast));
		bundle.putInt("type", 3);
		newFragment.setArguments(bundle);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.content_frame, newFragment);
		transaction.commit();
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Replaces the current ground overlay with the bitmap, using fixed bounds by type: types 2 and
	 * 3 share one box, type 1 and type 0 with subtype 1 share another, other type 0 subtypes use a
	 * third. The 0.5 in the options is overridden at once by the transparency field.
	 */
	private void updateOverlay(Bitmap bitmap)
	{
		LatLngBounds italyBounds;

		if(type == 3 || type == 2)
		{
			Log.d("wxapp:", "setupGroundOverlay type 2,3");
			italyBounds = new LatLngBounds(new LatLng(31.952164,0), new LatLng(48.922497,22.500004));
		}
		else if((type == 0 && subtype == 1) || type == 1)
		{
			Log.d("wxapp:", "setupGroundOverlay type 0, 1");
			italyBounds = new LatLngBounds(new LatLng(35.2815007, 6.5917969), new LatLng(47.1009795, 18.7962341));
		}
		else
		{
			italyBounds = new LatLngBounds(new LatLng(33.43144133557529, 5.4437255859375), new LatLng(50.5692828655824, 20.050048828125));
		}

		GroundOverlayOptions overlayOptions = new GroundOverlayOptions()
				.image(BitmapDescriptorFactory.fromBitmap(bitmap)).positionFromBounds(italyBounds).transparency(0.5f);

		if(overlay != null)
		{
			overlay.remove();
		}

		overlay = map.addGroundOverlay(overlayOptions);
		overlay.setTransparency(transparency);

		// Types 0 to 2 reset to their default alpha on every update; type 3 keeps the transparency
		// field, so a seek bar setting survives each animation frame. Type 1 gives (255 - 192) /
		// 255 ≈ 0.247.
		if(type == 1)
		{
			setOverlayAlpha(192);
		}
		else if(type == 2)
		{
			setOverlayAlpha(255);
		}
		else if(type == 0)
		{
			setOverlayAlpha(160);
		}
	}

	/**
	 * Runs once the map is ready. On the first call it centers the camera, sets the map type for
	 * types 2 and 3, and asks for location permission; it then starts the animation for type 3 or
	 * loads a single overlay otherwise. A null map shows a connection error instead.
	 */
	private void onMapLoaded(GoogleMap googleMap)
	{
		map = googleMap;

		if (map != null)
		{
			if (cameraPending)
			{
				LatLng center = new LatLng(42, 12);
				CameraPosition cameraPosition = new CameraPosition.Builder().target(center).zoom(5).build();
				LatLngBounds bounds = new LatLngBounds(new LatLng(36, 6.62), new LatLng(47.1, 18.52));
				// The bounds move is deferred to the first camera-change callback, after the map
				// has a size, which newLatLngBounds without dimensions needs; the listener removes
				// itself so later camera moves are not overridden.
				map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
				{
					@Override
					public void onCameraChange(CameraPosition cameraPosition) {
						map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
						map.setOnCameraChangeListener(null);
					}
				});
				map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

				if(type == 2 || type == 3)
				{
					// normalMapMode true shows the normal map, false shows satellite imagery.
					map.setMapType(normalMapMode ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE);
				}

				cameraPending = false;
			}

			if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				// Request code 1 must match the case handled in onRequestPermissionsResult, which
				// enables the location layer once access is granted.
				requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
			}
			else
			{
				map.setMyLocationEnabled(true);
			}

			map.getUiSettings().setZoomControlsEnabled(true);

			if(type == 3)
			{
				startAnimation();
			}
			else
			{
				loadOverlay();
			}
		}
		else
		{
			MeteoUtils.showAlertDialog(getActivity(), R.string.no_connection_available, R.string.unable_to_load_map_data);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A kept view is detached from its old parent, since a view can have only one parent, and
		// returned at once; listeners and the map request are not set up again.
		if (rootView != null)
		{
			ViewGroup parent = (ViewGroup) rootView.getParent();

			if (parent != null)
			{
				parent.removeView(rootView);
			}

			return rootView;
		}

		rootView = inflater.inflate(R.layout.map_fragment, container, false);

		try
		{
			MapsInitializer.initialize(getActivity());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		MainActivity activity = (MainActivity)getActivity();
		mapView = rootView.findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// getArguments must be non-null here; a missing "type" key reads as 0.
		type = bundle.getInt("type");

		if(type == 0)
		{
			subtype = bundle.getInt("subtype");
			url = bundle.getString("url");
			activity.getSupportActionBar().setTitle(R.string.regional_map);
		}
		else if(type == 1)
		{
			subtype = bundle.getInt("subtype");
			activity.getSupportActionBar().setTitle(R.string.italy);
			date = new Date(bundle.getLong("date"));
		}

		// url is static, so for types other than 0 it keeps the previous value; null becomes empty
		// so later checks and concatenation need no null test.
		if(url == null)
		{
			url = "";
		}

		String description = bundle.getString("description");

		if (description == null)
		{
			description = "";
		}

		cameraPending = true;
		((TextView) rootView.findViewById(R.id.bar_title)).setText(description);
		final TextView toggleView = (TextView) rootView.findViewById(R.id.legend_toggle);

		if(type == 1)
		{
			toggleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		else if(type == 2 || type == 3)
		{
			toggleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			toggleView.setText(R.string.action_settings);
		}

		toggleView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (type == 0)
				{
					ImageView imageView = rootView.findViewById(R.id.legend_image);

					// Toggles the flag and tests its new value: false after toggling hides the
					// legend.
					if (!(legendExpanded ^= true))
					{
						imageView.setVisibility(View.GONE);
						toggleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
						toggleView.setText(R.string.show_legend);
					} else
					{
						imageView.setVisibility(View.VISIBLE);
						toggleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_up_float, 0);
						toggleView.setText(R.string.hide_legend);
					}
				}
				else if(type == 1)
				{
					Fragment infoFragment = new InfoFragment();
					MainActivity mainActivity = (MainActivity)getActivity();
					FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
					// The drawer indicator is turned off while InfoFragment is shown; the
					// transaction is put on the back stack so Back returns here.
					mainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.replace(R.id.content_frame, infoFragment);
					transaction.addToBackStack(null);
					transaction.commit();
				}
				else
				{
					MeteoUtils.showAlertDialog(getActivity(), R.string.action_settings, R.string.not_implemented);
				}
			}
		});
		SeekBar transparencySeekBar = (SeekBar) rootView.findViewById(R.id.transparency);
		transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, boolean fromUser)
			{
				// The seek bar value is taken as an alpha (255 opaque, 0 invisible) and turned
				// into a transparency by setOverlayAlpha.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setOverlayAlpha(progress);
					}
				});
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// Setting progress fires the listener, but with no overlay yet setOverlayAlpha returns
		// early; the defaults are applied again by updateOverlay when the overlay appears.
		if(type == 1)transparencySeekBar.setProgress(192);
		else if(type == 2 || type == 3)transparencySeekBar.setProgress(255);
		else if(type == 0)transparencySeekBar.setProgress(160);
		final Button postalCodeButton = (Button)rootView.findViewById(R.id.postal_code_btn);

		if(type == 2 || type == 3)
		{
			postalCodeButton.setText(normalMapMode ? R.string.osm_mode : R.string.satellite_mode);
			postalCodeButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// This toggles first and then applies the new mode.
					if(normalMapMode ^= true)
					{
						map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					}
					else
					{
						map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					}

					postalCodeButton.setText(normalMapMode ? R.string.osm_mode : R.string.satellite_mode);
				}
			});
		}
		else
		{
			postalCodeButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					MeteoUtils.showPostalCodeDialog(RadarFragment.this.getActivity());
				}
			});
		}

		mapView.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap googleMap)
			{
				// onMapLoaded runs on the main thread, so it may show dialogs and start the
				// loading tasks.
				onMapLoaded(googleMap);
			}
		});

		return rootView;
	}

	/**
	 * Maps an alpha in 0..255 to transparency: 255 gives 0 (opaque), 0 gives 1, 160 gives 95/255 ≈
	 * 0.373. With no overlay the field is left unchanged.
	 */
	private void setOverlayAlpha(int alpha)
	{
		if(overlay == null)return;
		transparency = (255 - alpha) / 255.0f;
		overlay.setTransparency(transparency);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(mapView != null)
		{
			// MapView needs its lifecycle forwarded by hand; the same applies to onResume,
			// onPause, onDestroy and onLowMemory below.
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onResume()
	{
		// Cleared before the map resumes; the animation task is not restarted here.
		paused = false;
		MeteoUtils.noOpContext(getActivity());
		super.onResume();

		if(mapView != null)
		{
			mapView.onResume();
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				// An empty result array means the request was interrupted, and is treated like a
				// denial.
				if(grantResults.length > 0 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					if(map != null)
					{
						map.setMyLocationEnabled(true);
					}
				}

				return;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onPause()
	{
		// Makes the animation loop exit at its next iteration check.
		paused = true;
		super.onPause();
		if(mapView != null)
		{
			mapView.onPause();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if(mapView != null)
		{
			mapView.onDestroy();
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

		if(mapView != null)
		{
			mapView.onLowMemory();
		}
	}

	/**
	 * Builds the WMS request for a dated bulletin: the date goes in twice, once in ISO form and
	 * once compact with subtype + 1 appended, so subtype 0 adds the digit 1. Box and image size
	 * are fixed at 835x1080.
	 */
	public static String buildWmsUrl(int subtype, Date date)
	{
		String wmsUrl = "https://www.protezionecivile.gov.it/mapViewerPR/OL4JSFProxy/wms?SERVICE=WMS&";
		wmsUrl += "viewparams=BV_DATE:%27" + MeteoUtils.isoDateFormat.format(date) + "%27;BV_ID:%27" + MeteoUtils.compactIsoDateFormat.format(date) + String.valueOf(subtype + 1) + "%27;&";
		wmsUrl += "LAYERS=SIT%3Av_classificazioni_pub%2CSIT%3Av_fenomeni_pub&TRANSPARENT=TRUE&VERSION=1.1.1&REQUEST=GetMap&STYLES=&FORMAT=image%2Fpng&SRS=EPSG%3A900913&BBOX=733795.471538,4202202.067006,2092387.212278,5958572.102943&WIDTH=835&HEIGHT=1080";

		return wmsUrl;
	}

	/**
	 * Returns a 2- or 3-slot array whose slot 0 is 0 on success, 1 when the server reports the
	 * resource missing (HttpURLConnection raises FileNotFoundException for that) and 2 for other
	 * I/O errors, with the bitmap in slot 1 on success. Types 4 and 2 compose a radar frame for
	 * the newest time (4 with base map and crop, 2 tiles only); others download from the static
	 * url.
	 */
	public static Object[] fetchFrame(Context context, String _url, int type, int subtype)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int nowcastSource = Integer.valueOf(sharedPreferences.getString(context.getString(R.string.key_pref_nowcast_source), "1"));
		Object [] result = new Object[2];

		if(type == 4)
		{
			return buildFrame(getLatestFrameTime(context), false, null, nowcastSource);
		}
		else if(type == 2)
		{
			return buildFrame(getLatestFrameTime(context), true, null, nowcastSource);
		}

		try
		{
			URL url = new URL(RadarFragment.url);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setDefaultUseCaches(false);
			c.setUseCaches(false);
			c.setDoInput(true);
			c.connect();
			InputStream in = c.getInputStream();

			// Wrapped so a JPEG cut short before its end marker can still decode.
			Bitmap myBitmap = BitmapFactory.decodeStream(new JpegEoiFixStream(in));
			c.disconnect();

			// A body that decodes to nothing is turned into an I/O error and reported as code 2.
			if(myBitmap == null)
			{
				throw new IOException("wxapp: decodeStream failed");
			}

			// Type 0 with subtype 0 gets the wave mesh, and the bend mesh branch runs for the
			// other listed types; other images are returned as downloaded.
			if(type == 0)
			{
				if(subtype == 0)
				{
					myBitmap = applyWaveMesh(myBitmap);
				}
			}
			else if(type == 2 || type == 3)
			{
				myBitmap = applyBendMesh(myBitmap);
			}

			result[0] = 0;
			result[1] = myBitmap;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			result[0] = 1;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			result[0] = 2;
		}

		return result;
	}

	/**
	 * Sends a HEAD request and returns true only for a 200 status; any exception, including a
	 * malformed URL, gives false.
	 */
	public static boolean isUrlReachable(String urlString)
	{
		try
		{
			URL url = new URL(urlString);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setDefaultUseCaches(false);
			c.setUseCaches(false);
			c.setRequestMethod("HEAD");
			return c.getResponseCode() == HttpURLConnection.HTTP_OK;
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Warps the bitmap on a 4x4 mesh: the source is split into an even grid, and each cell is
	 * drawn into the quad given by these 25 target points. The points are absolute pixels, not
	 * scaled by the bitmap's size, and parts pushed outside the canvas are clipped.
	 */
	private static Bitmap applyBendMesh(Bitmap bmp)
	{
		Bitmap bmpResult = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
		Canvas cnvs = new Canvas(bmpResult);
		int WIDTH = 4, HEIGHT = 4;
		float[] verts = new float[]{-45, 7, 165, -5, 388, -13, 570, 2, 770, 2,
				-30,247, 180,232, 387,230, 570,232, 770,232,
				-10,462, 187,466, 380,457, 580,463, 772,461,
				10,687, 192,682, 380,681, 567,683, 757,700,
				-30,907, 170,907, 385,892, 562,887, 770,907};

		cnvs.drawBitmapMesh(bmp, WIDTH, HEIGHT, verts, 0, null, 0, null);
		return bmpResult;
	}

	private static Bitmap applyWaveMesh(Bitmap bmp)
	{
		Bitmap bmpResult  = Bitmap.createBitmap(bmp.getWidth(),bmp.getHeight(),bmp.getConfig());
		Canvas cnvs = new Canvas(bmpResult);
		int BMP_WIDTH = bmp.getWidth();
		int BMP_HEIGHT = bmp.getHeight();
		int WIDTH = 4, HEIGHT = 4;
		final float[] baseVertX = { 0.0f, 0.25f, 0.5f, 0.75f, 1.0f };
		final float[] baseVertY = { 0.0f, 0.25f, 0.5f, 0.75f, 1.0f };

		// (WIDTH + 1) * (HEIGHT + 1) vertices, two floats each

		float[] verts = new float[10 * (HEIGHT + 1)];
		int index = 0;

		// Vertical shift per mesh row: the top and bottom rows stay fixed and the middle rows move
		// down 25, 27 and 20 pixels. For a 1000-pixel image, row 2 lands at 500 + 27 = 527.
		float[] waveTable = new float[] {0.0f, 25f, 27f, 20f, 0.0f};

		for (int i=0;i<= HEIGHT;i++)
		{
			for (int j=0;j<=WIDTH;j++)
			{
				verts[index] = baseVertX[j] * BMP_WIDTH;
				verts[index+1] = baseVertY[i] * BMP_HEIGHT + waveTable[i];
				index += 2;
			}
		}

		cnvs.drawBitmapMesh(bmp,WIDTH,HEIGHT,verts,0,null,0,null);
		return bmpResult;
	}

	// appends a missing JPEG end-of-image marker so truncated images still decode
	static class JpegEoiFixStream extends FilterInputStream
	{
		/**
		 * Ensures the marker is added at most once, on the first end of stream.
		 */
		boolean eoiPending = true;
		/**
		 * Last byte the wrapped stream delivered through the array read; skipping does not update
		 * it.
		 */
		byte lastByte = 0;

		public JpegEoiFixStream(InputStream in)
		{
			super(in);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			// On end of stream, if the last byte delivered was not 0xD9, a single 0xD9 byte is
			// returned instead of -1; the next call then returns -1 because eoiPending is cleared.
			int count = super.read(b, off, len);

			if(count > -1)
			{
				lastByte = b[off + count - 1];
			}
			else if(eoiPending)
			{
				eoiPending = false;

				if(lastByte != (byte) 0xd9)
				{
					b[off] = (byte) 0xd9;
					count = 1;
				}
			}

			return count;
		}

		@Override
		public long skip(long byteCount) throws IOException
		{
			// Loops because the wrapped skip may skip fewer bytes than asked. When it skips none,
			// one byte is read to tell a stall from end of stream: a byte counts as one skipped,
			// end of stream stops with the total so far.
			long skipped = 0L;

			while (skipped < byteCount)
			{
				long count = in.skip(byteCount - skipped);

				if(count == 0L)
				{
					if(read() < 0)
					{
						break;
					}
					else
					{
						count = 1L;
					}
				}
				skipped += count;
			}

			return skipped;
		}
	}

	/**
	 * Formats the frame time for the chosen source and delegates to buildRadarFrame. Source 0 uses
	 * the UTC date-time with the space replaced by "T", colons encoded as %3A and ":00.000Z"
	 * appended in encoded form. Source 1 uses whole seconds since the epoch, so 90,000 ms becomes
	 * "90". Any other source leaves the time empty.
	 */
	public static Object[] buildFrame(Calendar cal, boolean bitmapOnly, Bitmap [][] tiles, int nowcastSource)
	{
		String nowcastTime = "";

		if(nowcastSource == 0)
		{
			nowcastTime = MeteoUtils.formatUtcDateTime(cal.getTime()).replace(" ", "T");
			nowcastTime = nowcastTime.replace(":", "%3A") + "%3A00.000Z";
		}
		else if(nowcastSource == 1)
		{
			nowcastTime = Long.toString(cal.getTime().getTime() / 1000);
		}

		return buildRadarFrame(nowcastTime, bitmapOnly, tiles, nowcastSource);
	}

	/**
	 * Builds one tiles-only frame and stores it in the static overlayBitmap, null on failure.
	 * Returns the border tiles for the next call, or null after a failure, so the borders are
	 * downloaded again next time.
	 */
	public Bitmap [][] loadFrame(Calendar cal, Bitmap [][] tiles, int nowcastSource)
	{
		Object [] result = buildFrame(cal, true, tiles, nowcastSource);
		overlayBitmap = ((int)result[0] == 0) ? (Bitmap)result[1] : null;
		return (Bitmap [][])result[2];
	}
}
