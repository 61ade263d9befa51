package app.alerts.ui;

import android.os.Bundle;

import com.synerex.allarmemeteo.R;

/**
 * The info list's useful-numbers entry: AlertInfoFragment showing the bundled page (number 100)
 * under the title the list gives.
 */
public class InfoPageFragment extends AlertInfoFragment {

    /**
     * AlertInfoFragment's number for the bundled HTML page.
     */
    static final int BUNDLED_PAGE = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        // The list passes its own position; this page always shows the bundled one.
        args.putInt("number", BUNDLED_PAGE);
        if (args.getString("title") == null)
            args.putString("title", getString(R.string.section_info));

        super.onCreate(savedInstanceState);
    }
}
