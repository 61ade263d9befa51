/*
 * Lets the user pick an image source from a spinner and shows the image fetched for it. The chosen
 * position is stored as a string in the default shared preferences. Picking a different source
 * saves it and reruns onResume, which fetches in the background through RadarFragment.fetchFrame.
 * It then shows either the bitmap with the last source text or an error message. onResume also
 * runs on every normal resume, so each return to the fragment reloads the image.
 */
package app.alerts.ui;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import radar.RadarFragment;

import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.TouchImageView;

public class ImageSourceFragment extends Fragment {
    View rootView = null;
    public static String lastSourceText = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_image_source, container, false);
        final AppCompatSpinner sorgenti = (AppCompatSpinner) rootView.findViewById(R.id.spinnerSorgenti);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.sorgenti, android.R.layout.simple_spinner_dropdown_item);
        sorgenti.setAdapter(adapter);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Defaults to "1" when nothing is stored; the value is parsed as an int, so it must hold a
        // valid position in the sorgenti array.
        String source = sp.getString(getString(R.string.sorgente_immagine), "1");
        // The selection is made before the listener is attached, so when the spinner reports its
        // initial selection the position equals the stored one and no reload is triggered.
        sorgenti.setSelection(Integer.valueOf(source));
        sorgenti.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                int selIndex = Integer.valueOf(sPrefs.getString(getString(R.string.sorgente_immagine), "1"));
                // Only a change of source is saved and reloads the image; picking the current one
                // again does nothing beyond logging.
                if (selIndex != position) {
                    // store the new source and reload the image
                    SharedPreferences.Editor editor = sPrefs.edit();
                    editor.putString(getString(R.string.sorgente_immagine), String.valueOf(position));
                    editor.commit();
                    // Calls the fragment's own onResume directly to restart the fetch with the new
                    // preference.
                    onResume();
                }
                switch(position) {
                    case 0:
                        Log.d("alerts:", "source 0");
                        break;
                    case 1:
                        Log.d("alerts:", "source 1");
                        break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        // Resets the views to the loading state before each fetch.
        final View sourceText = rootView.findViewById(R.id.textSource);
        sourceText.setVisibility(View.GONE);
        rootView.findViewById(R.id.loadingMeteoMapImage).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.textSorgenti).setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, Void>() {
            // Carries the result from the background thread to onPostExecute and stays null on any
            // failure.
            Bitmap bitmap = null;

            @Override
            protected Void doInBackground(Void... params) {
                // Skips the fetch once the fragment is detached, because getContext would then
                // give no context; onPostExecute then shows the error state.
                if (!isAdded()) return null;
                Object[] data = RadarFragment.fetchFrame(getContext(), "", 4, 0);
                // fetchFrame returns a status at index 0 and, when that status is 0, the bitmap at
                // index 1.
                if ((Integer) data[0] == 0) bitmap = (Bitmap) data[1];
                return null;
            }

            protected void onPostExecute(Void result) {
                if (bitmap != null) {
                    TouchImageView grabImage = (TouchImageView) rootView.findViewById(R.id.meteoMapImage);
                    grabImage.setImageBitmap(bitmap);
                    // Resets the zoom so a new image does not keep the previous one's scale.
                    grabImage.setZoom(1);
                    rootView.findViewById(R.id.textSource).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.loadingMeteoMapImage).setVisibility(View.GONE);
                    rootView.findViewById(R.id.textSorgenti).setVisibility(View.GONE);
                    TextView copyright = (TextView) rootView.findViewById(R.id.textCopyright);
                    copyright.setText(lastSourceText);
                } else {
                    // On failure the loading view is reused to show the error text instead of
                    // being hidden.
                    TextView loadingError = (TextView) rootView.findViewById(R.id.loadingMeteoMapImage);
                    loadingError.setText(R.string.errore_loading_radar);
                    rootView.findViewById(R.id.textSorgenti).setVisibility(View.GONE);
                    rootView.findViewById(R.id.textSource).setVisibility(View.GONE);
                }
            }
        }.execute(null, null);
        super.onResume();
    }
}
