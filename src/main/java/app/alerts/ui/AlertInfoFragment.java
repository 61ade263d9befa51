/*
 * Shows one help page chosen by the "number" argument and sets the action bar title from the
 * "title" argument. Index 100 loads a bundled HTML asset into a WebView. Any other index names a
 * raw resource, which a background task reads as UTF-8 and joins into one string. The result is
 * rendered as HTML in the TextView, while a non-cancelable progress dialog covers the screen. The
 * activity is cast to MainActivity throughout, and onDestroy re-enables the drawer indicator that
 * the opening screen turns off.
 */
package app.alerts.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class AlertInfoFragment extends Fragment {

    View rootView = null;
    /**
     * Eleven entries, indexed 0 to 10 by the "number" argument, so their order must match the
     * positions of the menu that opens this fragment.
     */
    private int[] rawResourceIds = {
        R.raw.how_to_use,
        R.raw.guida,
        R.raw.color,
        R.raw.legenda,
        R.raw.cosa_sono,
        R.raw.bollettini,
        R.raw.messaggi_operativi,
		R.raw.notes,
        R.raw.contribuire,
        R.raw.credits,
        R.raw.privacy
    };

    /**
     * Written by doInBackground and read by onPostExecute on the UI thread; AsyncTask runs the
     * second only after the first returns, so the read sees the finished text.
     */
    String infoText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_info, container, false);

        // Getting the arguments from the bundle
        final Bundle bundle = this.getArguments();
        // Without arguments the bare layout is returned, with no title set and no content loaded.
        if (bundle == null) {
			return rootView;
		}
        
		// A missing "number" key falls back to 0, the first raw page.
		final int index = bundle.getInt("number", 0);
        String title = bundle.getString("title");
		
        MainActivity main = (MainActivity) getActivity();
        main.getSupportActionBar().setTitle(title);

        // 100 lies outside rawResourceIds, so it takes the WebView path, and the TextView is
        // hidden so only the WebView shows.
        if (index == 100) {
            TextView infoControl = (TextView) rootView.findViewById(R.id.text);
            infoControl.setVisibility(View.GONE);

            WebView webView = (WebView) rootView.findViewById(R.id.webText);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl("file:///android_asset/numeri_utili.html");
        } else {
            // The dialog stays up until onPostExecute dismisses it; setCancelable(false) stops the
            // back key from closing it while text loads.
            final ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setIndeterminate(true);
            progress.setMessage(getResources().getString(R.string.loading));
            progress.setCancelable(false);
            progress.show();

            // Read the raw text resource off the UI thread
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... obj) {
                    InputStream inputStream = AlertInfoFragment.this.getResources().openRawResource(rawResourceIds[index]);
                    // On this and the next early return onPostExecute still runs, so the dialog is
                    // dismissed and the TextView gets whatever infoText held, initially the empty
                    // string.
                    if (inputStream == null) return null;

                    BufferedReader bufferedReader = null;
                    try {
                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (bufferedReader == null) return null;

                    // Reset so a second run does not append to text from an earlier one.
                    infoText = "";
                    for (; ; ) {
                        try {
                            String currentLine = bufferedReader.readLine();
                            if (currentLine == null) break;
                            // Empty lines are dropped and the rest are joined with no separator,
                            // so line breaks in the file carry no meaning and layout must come
                            // from HTML tags; lines "<b>A</b>", "", "B" give "<b>A</b>B".
                            if (currentLine.length() > 0) {
                                infoText += currentLine;
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // A read error ends the loop and keeps the text read so far.
                            break;
                        }
                    }
                    try {
                        bufferedReader.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    TextView infoControl = (TextView) rootView.findViewById(R.id.text);
                    infoControl.setText(Html.fromHtml(infoText));
                    progress.dismiss();
                }
            }.execute(null, null);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        MainActivity main = (MainActivity) getActivity();
        // Restores the drawer toggle that the calling list turned off before opening this page.
        main.drawerToggle.setDrawerIndicatorEnabled(true);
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
}
