/*
 * Shows one web page chosen by the integer "type" argument. onCreateView maps the type to a URL,
 * or builds one from other arguments or from the shared AreaFilter.url, and hands it to loadPage,
 * which tunes the WebView per type and shows a progress dialog while the page loads. Map types 0,
 * 14, 15 and 16 also get time controls that step a UTC forecast time and reload the map with that
 * time in the URL. Type 7 first fetches an image name in an AsyncTask and loads its page only once
 * the name arrives. The static fetchBulletin resolves a bulletin date, stores a dashboard URL in
 * AreaFilter.url and asks the activity to open a page; types 21 to 24 read that URL back here.
 */
package app.alerts.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

import sync.DataSyncManager;
import sync.OnSectionListener;
import radar.MapFragment;
import radar.RadarFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.TimeZone;

public class WeatherMapFragment extends Fragment implements OnSectionListener {
    /**
     * Set from the "type" argument in onCreateView; it selects the URL, the WebView settings and
     * whether the time controls appear.
     */
    int pageType;
    View rootView = null;
    DataSyncManager dataSync = null;
    /**
     * Path fragment inserted into every map URL; the empty string selects no overlay.
     */
    String overlayParam = "";
    /**
     * Forecast time moved by the step buttons; setupControls creates it before any button can be
     * pressed.
     */
    Calendar forecastTime = null;

    /**
     * Calendar.HOUR is the 0 to 11 hour within AM or PM, so 17:40 UTC reads 5, is set to 3 and
     * gives 15:00. As a side effect, the shared slashDateTimeFormat is switched to UTC, and the
     * step buttons rely on that when they format forecastTime for the URL.
     */
    private Calendar roundedUtcTime() {
        Calendar now = Calendar.getInstance();
        now.setTimeZone(TimeZone.getTimeZone("UTC"));
        int hour = now.get(Calendar.HOUR);
        now.set(Calendar.HOUR, hour - (hour % 3));
        now.set(Calendar.MINUTE, 0);
        MeteoUtils.slashDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return now;
    }

    /**
     * Runs from a static context, so its dialogs use RadarFragment.mainActivity. One-element
     * arrays hold the attempt count and the URL because the anonymous task can only capture
     * effectively final locals but must change them. attempts starts at baseIndex and selects the
     * phase suffix.
     */
    public static void fetchBulletin(final int baseIndex) {
        final Calendar now = Calendar.getInstance();
        final String baseUrl = "https://raw.githubusercontent.com/pcm-dpc/DPC-Bollettini-Vigilanza-Meteorologica/master/files/";
        final Integer [] attempts = {baseIndex};
        final String[] urls = {baseUrl + MeteoUtils.compactIsoDateFormat.format(now.getTime()) + ".json"};
        AsyncTask<Void,Void,Void> asyncFetcher = new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog=null;
            // stopped is set by the dialog's cancel listener on the UI thread and read at the
            // start of the background step and again after it.
            boolean stopped = false;
            int status = 0;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(RadarFragment.mainActivity);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(RadarFragment.mainActivity.getResources().getString(R.string.server_request));
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        stopped = true;
                    }
                });
                progressDialog.show();
                stopped = false;
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                if (stopped)
                    return null;
                // If today's file is unreachable, the date moves back a day and the phase moves
                // one later. With baseIndex 0 that gives yesterday's "tomorrow", which is today.
                // With baseIndex 2, a miss gives 3, so the task ends with status -1.
                if (!RadarFragment.isUrlReachable(urls[0])) {
                    // try with the previous day
                    now.add(Calendar.DAY_OF_MONTH, -1);
                    attempts[0] += 1;
                    if (attempts[0] > 2) {
                        status = -1;
                        return null;
                    }
                }
                // The date here comes from now after any step back, so it matches the phase chosen
                // by attempts.
                urls[0] = "https://servizio-mappe.protezionecivile.it/#/view/dashboard?x=12.5&y=41.44&zoom=5.5&basemap=OPEN_STREET_MAP&appname=Bollettino%20di%20Vigilanza&file=https:%2F%2Fraw.githubusercontent.com%2Fpcm-dpc%2FDPC-Bollettini-Vigilanza-Meteorologica%2Fmaster%2Ffiles%2F" + MeteoUtils.compactIsoDateFormat.format(now.getTime())
                        + ".json&hidden=switch,minimap,info&fase=";
                // Only 0, 1 and 2 append a phase name to the URL.
                switch (attempts[0]) {
                    case 0:
                        urls[0] += "today";
                        break;
                    case 1:
                        urls[0] += "tomorrow";
                        break;
                    case 2:
                        urls[0] += "aftertomorrow";
                        break;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread; a cancel from the dialog drops the result even though the
                // background step already finished.
                progressDialog.dismiss();
                if (stopped)
                    return;

                if (status == -1) {
                    MeteoUtils.showAlertDialog(RadarFragment.mainActivity, R.string.connectionError, R.string.badServerResponse);
                } else {
                    // The URL is handed over through the static AreaFilter.url, which onCreateView
                    // decodes for types 21 to 24, so it must be set before the page is opened.
                    AreaFilter.url = urls[0];
                    RadarFragment.mainActivity.openPageByIndex(baseIndex + 22);
                }
            }
        };
        asyncFetcher.execute(null, null, null);
    }

    /**
     * Settings depend on pageType. Only type 21 lacks built-in zoom controls. Types 0, 14, 15, 16
     * and 18 keep the default viewport. Every other type gets a wide viewport and, except for 9
     * and 10, overview mode.
     */
    private void loadPage(String url) {

        WebView webView = rootView.findViewById(R.id.weatherWebWiew);
        WebSettings wSettings = webView.getSettings();
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (pageType != 21)
            wSettings.setBuiltInZoomControls(true);

        switch (pageType) {
            case 0:
            case 14:
            case 15:
            case 16:
            case 18:
                break;
            case 12:
            case 13:
                // No break: after clearing the cache, types 12 and 13 continue into the default
                // settings, where they also get the single-column layout.
                webView.clearCache(true);
            default:
                wSettings.setUseWideViewPort(true);
                if ((pageType != 9) && (pageType != 10))
                    wSettings.setLoadWithOverviewMode(true);
                if ((pageType == 12) || (pageType == 13))
                    wSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                break;
        }
        // JavaScript is enabled for every type.
        wSettings.setJavaScriptEnabled(true);
        // One dialog per call, shown by the client each time a page starts and dismissed once it
        // finishes.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.server_request));
        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                progressDialog.show();
            }
            public void onPageFinished(WebView view, String url) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        });
        webView.loadUrl(url);
    }

    private String fetchSatelliteImageName(Context context) {
        // Reads the eumetview index page and extracts the image name from the
        // array_nom_imagen[0] entry, returning null on failure.
        String imageName = null;
        BufferedReader reader = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL("https://eumetview.eumetsat.int/static-images/MSG/RGB/NATURALCOLOR/CENTRALEUROPE/index.htm");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            // A non-200 reply leaves null, while a 200 reply without a matching line returns the
            // empty string; loadSatelliteImage treats both as failure.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                imageName = "";
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.length() > 0 && line.contains("array_nom_imagen[0]")) {
                        int firstIndex = line.indexOf("\"");
                        if (firstIndex != -1) {
                            // Takes the 13 characters right after the first double quote on the
                            // line, e.g. a quote at index 20 gives the characters at 21 to 33.
                            imageName = line.substring(firstIndex + 1, firstIndex + 14);
                            break;
                        }
                        // A matching line without any quote fails the lookup.
                        imageName = null;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            imageName = null;
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    Log.e("mdc", "Error closing stream", ioe);
                }
            }
        }
        return imageName;
    }

    /**
     * Only called for types 0, 14, 15 and 16, and each of them sets overlayParam here. It must run
     * before onCreateView builds the first map URL, since that URL includes overlayParam.
     */
    private void setupControls() {
        switch (pageType) {
            case 14:
                overlayParam = "/overlay=misery_index";
                break;
            case 0:
                overlayParam = "/overlay=temp";
                break;
            case 15:
                overlayParam = "/overlay=total_precipitable_water";
                break;
            case 16:
                overlayParam = "";
                break;
        }
        rootView.findViewById(R.id.buttons_container).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.my_time).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.alertButton).setVisibility(View.VISIBLE);
        // The label shows the device's current time, while forecastTime holds the rounded UTC slot
        // that the buttons step from.
        forecastTime = roundedUtcTime();
        updateTimeLabel(true);
        rootView.findViewById(R.id.buttonNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebView wv = (WebView) rootView.findViewById(R.id.weatherWebWiew);
                // Reloads the live map without a time and resets forecastTime, so later steps
                // start again from the current slot.
                wv.loadUrl("https://earth.nullschool.net/#current/wind/surface/level" + overlayParam + "/orthographic=-347.67,41.31,2000");
                forecastTime = roundedUtcTime();
                updateTimeLabel(true);
            }
        });
        rootView.findViewById(R.id.buttonPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebView wv;
                // Steps of 3 hours keep forecastTime on the grid set by roundedUtcTime. From 15:00
                // UTC, Plus gives 18:00, and the URL carries that time formatted in UTC followed
                // by Z.
                forecastTime.add(Calendar.HOUR, +3);
                updateTimeLabel(false);
                wv = (WebView) rootView.findViewById(R.id.weatherWebWiew);
                wv.loadUrl("https://earth.nullschool.net/#" + MeteoUtils.slashDateTimeFormat.format(forecastTime.getTime()) + "Z/wind/surface/level" + overlayParam + "/orthographic=-347.67,41.31,2000");
            }
        });
        rootView.findViewById(R.id.buttonD_Plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebView wv;
                // Day steps keep the hour, so 15:00 moves to 15:00 on the next day.
                forecastTime.add(Calendar.DAY_OF_MONTH, +1);
                updateTimeLabel(false);
                wv = (WebView) rootView.findViewById(R.id.weatherWebWiew);
                wv.loadUrl("https://earth.nullschool.net/#" + MeteoUtils.slashDateTimeFormat.format(forecastTime.getTime()) + "Z/wind/surface/level" + overlayParam + "/orthographic=-347.67,41.31,2000");
            }
        });
        rootView.findViewById(R.id.buttonMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebView wv;
                // Calendar.add rolls back across midnight, e.g. 00:00 becomes 21:00 on the day
                // before.
                forecastTime.add(Calendar.HOUR, -3);
                updateTimeLabel(false);
                wv = (WebView) rootView.findViewById(R.id.weatherWebWiew);
                wv.loadUrl("https://earth.nullschool.net/#" + MeteoUtils.slashDateTimeFormat.format(forecastTime.getTime()) + "Z/wind/surface/level" + overlayParam + "/orthographic=-347.67,41.31,2000");
            }
        });
        rootView.findViewById(R.id.buttonD_Minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebView wv;
                forecastTime.add(Calendar.DAY_OF_MONTH, -1);
                updateTimeLabel(false);
                wv = (WebView) rootView.findViewById(R.id.weatherWebWiew);
                wv.loadUrl("https://earth.nullschool.net/#" + MeteoUtils.slashDateTimeFormat.format(forecastTime.getTime()) + "Z/wind/surface/level" + overlayParam + "/orthographic=-347.67,41.31,2000");
            }
        });
        rootView.findViewById(R.id.alertButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeteoUtils.showAlertDialog(getActivity(), R.string.approximateTimeTitle, R.string.approximateTime);
            }
        });
    }

    /**
     * Fetches the image name off the UI thread and loads the image page in onPostExecute.
     * Cancelling the dialog drops the result, and a failed fetch loads nothing.
     */
    private void loadSatelliteImage() {
        AsyncTask<Void,Void,Void> fetchTask = new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog=null;
            boolean stopped = false;
            String result = null;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getResources().getString(R.string.server_request));
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        stopped = true;
                    }
                });
                progressDialog.show();
                stopped = false;
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                if (stopped)
                    return null;
                // Network access runs here on the worker thread; a null or empty name means the
                // fetch failed.
                result = fetchSatelliteImageName(getActivity());
                if (result == null || result.isEmpty()) {
                    MeteoUtils.showAlertDialog(getActivity(), R.string.noSatelliteImage, R.string.serverUnavailable);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                progressDialog.dismiss();
                if (stopped)
                    return;
                // A failed fetch was reported in doInBackground: no page is loaded.
                if (result == null || result.isEmpty())
                    return;
                // The fetched image name is appended to a fixed directory URL.
                String url = "https://oiswww.eumetsat.org/IPPS/html/MSG/RGB/NATURALCOLOR/CENTRALEUROPE/IMAGESDisplay/" + result;
                loadPage(url);
            }
        };
        fetchTask.execute(null, null, null);
    }

    /**
     * true shows the device's current time; false shows forecastTime. Both are formatted with
     * dateTimeFormat.
     */
    private void updateTimeLabel(boolean current) {
        TextView textView;

        if (current) {
            Calendar now = Calendar.getInstance();
            textView = rootView.findViewById(R.id.my_time);
            textView.setText(MeteoUtils.dateTimeFormat.format(now.getTime()));
        } else {
            textView = rootView.findViewById(R.id.my_time);
            textView.setText(MeteoUtils.dateTimeFormat.format(forecastTime.getTime()));
        }
    }

    private void clearViews() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        String url = "";
        rootView = inflater.inflate(R.layout.fragment_webpage, container, false);
        Bundle extras = getArguments();
        // Without arguments only the empty layout is returned: no page loads and no
        // DataSyncManager is created.
        if (extras == null)
            return rootView;
        pageType = extras.getInt("type");
        String title = extras.getString("title");
        // The title falls back to empty; the activity is cast to MainActivity to reach its action
        // bar, so this fragment must be hosted by that activity.
        if (title == null)
            title = "";
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
        MeteoUtils.noOpContext(getActivity());

        switch (pageType) {
            case 0: // nullschool temperature
            case 14: // nullschool misery index
            case 15: // nullschool precipitable water
            case 16:
                clearViews();
                // setupControls runs before the URL is built because the URL includes the
                // overlayParam it sets.
                setupControls();
                url = "https://earth.nullschool.net/#current/wind/surface/level" + overlayParam + "/orthographic=-347.67,41.31,2000";
                break;
            case 1: // Visible satellite image
                clearViews();
                url = "https://www.sat24.com/it-it/country/it#selectedLayer=euVisible";
                break;
            case 2: // Infrared satellite image
                clearViews();
                url = "https://www.sat24.com/it-it/country/it#selectedLayer=euInfra";
                break;
            case 3:
                clearViews();
                url = "https://www.meteo60.fr/satellites/animation-satellite-ir-france.gif";
                break;
            case 4:
                clearViews();
                {
                    // The disclaimer reuses the text view that type 13 uses as its clickable
                    // subtitle.
                    TextView warningText = rootView.findViewById(R.id.myProductNameTextView);
                    warningText.setText(R.string.meteofranceDisclaim);
                    warningText.setVisibility(View.VISIBLE);
                }
                url = "https://www.nwcsaf.org/NRT_images/SAFN-EU-CRR1_-MAG2-LAST.GIF";
                break;
            case 5:
                clearViews();
                url = "https://www.nwcsaf.org/ARCHIVO_v2021/NRT/S_NWC_PC_MSG_Europe-VISIR_LAST.pc.gif";
                break;
            case 6: // Recent lightnings
                clearViews();
                url = "https://www.meteociel.fr/obs/foudre/anim2h_it.gif";
                break;
            case 11: // Lightning map
                clearViews();
                {
                    TextView warningText = rootView.findViewById(R.id.myProductNameTextView);
                    warningText.setText(R.string.lightningDisclaim);
                    warningText.setVisibility(View.VISIBLE);
                }
                url = "http://www.lightningmaps.org/blitzortung/europe/index.php?map=sat_europe_mpe";
                break;
            case 7: // EUMetSat satellite image
            case 10:
                clearViews();
                url = "https://www.sat24.com/it-it/continent/eu";
                break;
            case 8:
            case 9:
                clearViews();
                url = "https://www.sat24.com/it-it/country/it";
                break;
            case 21:
            case 22:
            case 23:
            case 24:
                // Reads the URL stored by fetchBulletin. Decoding turns escapes such as %2F back
                // into "/", and &amp; entities become &.
                url = URLDecoder.decode(AreaFilter.url).replace("&amp;", "&");
                // One basemap parameter is removed if present, so the page falls back to the other
                // basemap setting in the URL.
                url = url.replace("&basemap=GOOGLE_SATELLITE" , "");
                break;

            case 12:
                url = "file:///android_asset/radarPC.html";
                break;

            case 13:
                // Page 13 takes its link, event text, HTML subtitle and coordinates from the
                // arguments. Tapping the subtitle opens a MapFragment for those coordinates.
                url = extras.getString("url");
                String eventsString = extras.getString("events");
                if (eventsString == null)
                    eventsString = "";
                String meteoTitle = extras.getString("subtitle");
                if (meteoTitle == null)
                    meteoTitle = "";
                // Missing coordinates read as 0.0f, the Bundle default.
                float latitude = extras.getFloat("latitude");
                float longitude = extras.getFloat("longitude");
                TextView textView = rootView.findViewById(R.id.myProductTextView);
                textView.setVisibility(View.VISIBLE);
                textView.setText(eventsString);
                textView = rootView.findViewById(R.id.myProductNameTextView);
                textView.setVisibility(View.VISIBLE);
                textView.setText(Html.fromHtml(meteoTitle));
                textView.setClickable(true);
                // The listener captures the effectively final coordinates. The map replaces this
                // fragment in content_frame and is added to the back stack, so Back returns here.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MapFragment mapFragment = new MapFragment();
                        Bundle fragArgs = new Bundle();
                        fragArgs.putFloat("latitude", latitude);
                        fragArgs.putFloat("longitude", longitude);
                        mapFragment.setArguments(fragArgs);
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mapFragment).addToBackStack(null).commit();
                    }
                });
                break;
            case 17: // Precipitable water image
                clearViews();
                url = "https://tropic.ssec.wisc.edu/real-time/mtpw2/webAnims/tpw_nrl_colors/global2/mimictpw_global2_latest.gif";
                break;

            case 18:
                clearViews();
                url = "https://opendatadpc.maps.arcgis.com/apps/dashboards/dae18c330e8e4093bb090ab0aa2b4892";
                break;
            case 19:
                clearViews();
                url = "https://gisanddata.maps.arcgis.com/apps/opsdashboard/index.html#/85320e2ea5424dfaaa75ae62e5c06e61";
                break;
            case 20:
                clearViews();
                url = "https://www.governo.it/it/cscovid19/report-vaccini/";
                break;
        }
        // Type 7 loads through loadSatelliteImage once the image name is known; every other type
        // loads url at once.
        if (pageType == 7)
            loadSatelliteImage();
        else
            loadPage(url);
        // Created on every view creation and registered with this fragment as its
        // OnSectionListener; type 12 alone switches it to mode 2.
        dataSync = new DataSyncManager(getActivity());
        dataSync.setListener(this);
        if (pageType == 12)
            dataSync.setMode(2);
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
    public void onPageSelected(int pageCode) {
    }
}
