package app.alerts.ui;

import android.os.Bundle;

import com.synerex.allarmemeteo.R;

/**
 * The legend page: AlertInfoFragment showing R.raw.legenda, titled "legend" unless the arguments
 * give another title. Opened without arguments by the radar screen.
 */
public class InfoFragment extends AlertInfoFragment {

    /**
     * Index of R.raw.legenda in AlertInfoFragment's raw pages.
     */
    static final int LEGEND_PAGE = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        if (!args.containsKey("number"))
            args.putInt("number", LEGEND_PAGE);
        if (args.getString("title") == null)
            args.putString("title", getString(R.string.legend));

        super.onCreate(savedInstanceState);
    }
}
