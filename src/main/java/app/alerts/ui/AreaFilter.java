/*
 * Shows one weather alert in detail inside a fragment whose content comes entirely from its
 * arguments. onCreateView reads the alert and fills in the title and message, colouring level
 * words and the user's ticked areas. It then calls setupSection and setupLocation to add logos,
 * info rows and a location report row, and wires the map dialog and the legend link. The static
 * url is derived from the alert's day and is later switched between today and tomorrow by
 * showMapChoice before the main activity reloads page 21. The options menu shares the message,
 * sends it by SMS, starts the social activity or toggles large text, while onResume and onPause
 * recolour the action bar title by alert type.
 */
package app.alerts.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.alerts.Bulletin;
import app.alerts.WeatherAlert;
import app.network.ReportUploader;
import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.social.FacebookActivity;
import radar.MapFragment;
import radar.RadarFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AreaFilter extends Fragment {

    /**
     * Labels for the 20 selectable areas. getSelectedAuthorities reads index i here together with
     * AlertsFragment.prefKeys[i], so both arrays must keep the same order, and its loop assumes at
     * least 20 entries in each.
     */
    static final int labelIds[] = new int[] {
            R.string.prefAdepa,
            R.string.prefLiguria,
            R.string.prefLombardia,
            R.string.prefVeneto,
            R.string.prefPiemonte,
            R.string.prefEmilia,
            R.string.prefTrentino,
            R.string.prefUmbria,
            R.string.prefToscana,
            R.string.prefFvgiulia,
            R.string.prefAbruzzo,
            R.string.prefLazio,
            R.string.prefPuglia,
            R.string.prefSardegna,
            R.string.prefRoma,
            R.string.prefMarche,
            R.string.prefBasilicata,
            R.string.prefCalabria,
            R.string.prefSicilia,
            R.string.prefAosta
    };

    /**
     * Alert kind read from the "type" argument. Values 1, 2, 3 and 6 get their own message
     * colouring, SMS headline and title colour, and setupSection acts only on 6.
     */
    int type;
    /**
     * Set by onCreateView to a freshly inflated layout. Every setup helper and the font size
     * toggle look up views through it, so they must run after onCreateView.
     */
    View rootView = null;
    String title = "";
    /**
     * The link of the alert map that pages 21 to 24 load. This field is static, so one value is
     * shared by every instance. It is set in onCreateView and read, and possibly rewritten, by the
     * map choice dialog.
     */
    public static String url = "";
    /**
     * Alert text as HTML. For types 1 and 2, highlight has added font tags to it; shareAlert turns
     * it back into plain text.
     */
    String message = "";
    String plainTitle = "";
    /**
     * Alert time from the "date" argument. It stays null when the fragment has no arguments, and
     * both shareAlert and shareBySms format it.
     */
    Date date = null;
    /**
     * Read from the "ente" argument. It picks the setupSection branch, and the value 4 changes
     * both the SMS headline and the title colour for type 6.
     */
    int authority = 1;
    /**
     * Zero keeps the location row hidden; a positive value is offset by 11 before the icon and the
     * category are looked up.
     */
    int locationType = 0;
    float latitude = 0, longitude = 0;
    /**
     * Passed to the social activity as "rowid". It is -1 until onCreateView reads it.
     */
    long rowId = -1;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment gets no onCreateOptionsMenu or onOptionsItemSelected
        // calls, so the share, SMS, social and font size items would not appear.
        setHasOptionsMenu(true);
    }

    // Wraps every match of pattern in a coloured font tag
    private String highlight(String text, String pattern, String replacement, String csscolor) {
        // pattern is a regex, and every match is replaced by the fixed text passed as replacement, not
        // by the matched text, so casing is normalised. With "(?i:gialla)", "allerta gialla"
        // becomes "allerta <font color='#FFFF00'>GIALLA</font>". The hex goes in csscolor.
        // replaceAll treats $ and \ in the replacement as special. Single quotes, as shareAlert's
        // convertAnchorsToText rewrites every double quote followed by ">".
        return text.replaceAll(pattern, "<font color='#" + csscolor + "'>" + replacement + "</font>");
    }

    /**
     * Shows the report row only when locationType is positive. The same offset index feeds
     * WeatherAlert.iconResource and ReportUploader.getCategory, so locationType 2 uses index 13
     * for both the icon and the category word placed before the wanttoreport text.
     */
    private void setupLocation() {
        if (locationType > 0) {
            rootView.findViewById(R.id.location).setVisibility(View.VISIBLE);
            ((ImageView) rootView.findViewById(R.id.location_icon)).setImageResource(WeatherAlert.iconResource(locationType + 11));
            ((TextView) rootView.findViewById(R.id.location_text)).setText(ReportUploader.getCategory(locationType + 11) + " " + getResources().getString(R.string.wanttoreport));
            // Tapping the row opens a MapFragment given the alert coordinates. Replacing
            // content_frame and adding the transaction to the back stack lets Back return to this
            // alert.
            rootView.findViewById(R.id.location).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Fragment fragment = new MapFragment();
                    Bundle args = new Bundle();
                    args.putFloat("latitude", latitude);
                    args.putFloat("longitude", longitude);
                    fragment.setArguments(args);
                    AreaFilter.this.getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            });

        }
    }

    /**
     * Only type 6 is handled, and the authority predicates are tested in a fixed order, so the
     * first match wins. Each branch shows the icon with a logo and hides the map button, which
     * leaves the icon as the map dialog trigger wired in onCreateView. For other types, or an
     * authority that no predicate matches, the layout stays as inflated.
     */
    private void setupSection() {
        ImageView icon = rootView.findViewById(R.id.icon);

        // The first four branches keep the icon's inflated layout params; from the isType5 branch
        // onward most branches switch the icon to full width.
        if (type == 6 && Bulletin.isType3(authority)) {
            icon.setImageResource(R.drawable.italiaattento);
            icon.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
        }
        else if (type == 6 && Bulletin.isType2(authority)) {
            icon.setImageResource(R.drawable.genova);
            icon.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
            // The unsupported text view becomes visible only here and in the next branch, each
            // time with its own message.
            TextView txt = rootView.findViewById(R.id.unsupported);
            txt.setVisibility(View.VISIBLE);
            txt.setText(R.string.nopdflink);
        }
        else if (type == 6 && Bulletin.isType1(authority)) {
            icon.setImageResource(R.drawable.italia);
            icon.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
            TextView txt = rootView.findViewById(R.id.unsupported);
            txt.setVisibility(View.VISIBLE);
            txt.setText(R.string.rainascii);
        }
        else if (type == 6 && Bulletin.isType4(authority)) {
            icon.setImageResource(R.drawable.romaonline);
            icon.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
        }
        else if (type == 6 && Bulletin.isType5(authority)) {
            icon.setImageResource(R.drawable.cinisellobalsamo);
            icon.setVisibility(View.VISIBLE);
            // Replaces the icon's layout params so the logo fills the width at its natural height.
            // Later branches repeat the same call.
            icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
            // The row is inflated with attachToRoot false and then added with addView, so it is
            // added once, as the last child of top_layout. Because rootView is inflated fresh on
            // every onCreateView, rows do not pile up when the view is recreated.
            LinearLayout mvToTop = rootView.findViewById(R.id.top_layout);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.row_cinisellobalsamo, mvToTop, false);
            mvToTop.addView(view);
            mvToTop.setVisibility(View.VISIBLE);
            // The link view belongs to the added row. If the row lacks it, the method returns,
            // which here only skips the listener because nothing follows in this branch.
            TextView txt = (TextView) rootView.findViewById(R.id.link);
            if (txt == null)
                return;
            View.OnClickListener linkListener = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // ACTION_VIEW with an https Uri hands the page to whichever app the system
                    // resolves for it, usually a browser.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("https://www.protezionecivilecinisellobalsamo.it"));
                    startActivity(browserIntent);
                }
            };
            txt.setOnClickListener(linkListener);
        }
        else if (type == 6 && Bulletin.isType6(authority)) {
            icon.setImageResource(R.drawable.borgosesia);
            icon.setVisibility(View.VISIBLE);
            icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
            LinearLayout mvToTop = rootView.findViewById(R.id.top_layout);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.row_borgosesia, mvToTop, false);
            mvToTop.addView(view);
            mvToTop.setVisibility(View.VISIBLE);
        }
        else if (type == 6 && Bulletin.isType7(authority)) {
            icon.setImageResource(R.drawable.aibpiemonte);
            icon.setVisibility(View.VISIBLE);
            icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
            LinearLayout mvToTop = rootView.findViewById(R.id.top_layout);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.row_aibpiemonte, mvToTop, false);
            mvToTop.addView(view);
            mvToTop.setVisibility(View.VISIBLE);
            TextView txt = (TextView) rootView.findViewById(R.id.href);
            if (txt == null)
                return;
            View.OnClickListener linkListener = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("https://www.corpoaibpiemonte.it"));
                    startActivity(browserIntent);
                }
            };
            txt.setOnClickListener(linkListener);
        }
        else if (type == 6 && Bulletin.isType8(authority)) {
            icon.setImageResource(R.drawable.mozzo);
            icon.setVisibility(View.VISIBLE);
            icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
            LinearLayout mvToTop = rootView.findViewById(R.id.top_layout);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.row_mozzo, mvToTop, false);
            mvToTop.addView(view);
            mvToTop.setVisibility(View.VISIBLE);
            TextView txt = (TextView) rootView.findViewById(R.id.mozzoprocivlink);
            if (txt == null)
                return;
            View.OnClickListener linkListener = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("https://www.protezionecivilemozzo.it"));
                    startActivity(browserIntent);
                }
            };
            txt.setOnClickListener(linkListener);
        }
        else if (type == 6 && Bulletin.isType9(authority)) {
            icon.setImageResource(R.drawable.firenze);
            icon.setVisibility(View.VISIBLE);
            icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
            LinearLayout mvToTop = rootView.findViewById(R.id.top_layout);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.row_firenze, mvToTop, false);
            mvToTop.addView(view);
            mvToTop.setVisibility(View.VISIBLE);
            TextView txt = (TextView) rootView.findViewById(R.id.firenzemeteolink);
            // Unlike the other branches, a missing link view does not return here, so the mail
            // view below is still looked up and wired.
            if (txt != null) {
                View.OnClickListener linkListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse("https://www.regione.toscana.it/allertameteo"));
                        startActivity(browserIntent);
                    }
                };
                txt.setOnClickListener(linkListener);
            }
            txt = (TextView) rootView.findViewById(R.id.firenzemeteomail);
            if (txt == null)
                return;
            View.OnClickListener mailListener = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // ACTION_SEND with an EXTRA_EMAIL array pre-fills the recipient, the subject
                    // string and a one-space body. createChooser shows the app picker with the
                    // emailit title every time.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/html");
                    i.putExtra(Intent.EXTRA_EMAIL , new String[]{"contact@volunteers.example "});
                    i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.subject));
                    i.putExtra(Intent.EXTRA_TEXT, " ");
                    startActivity(Intent.createChooser(i, getResources().getString(R.string.emailit)) );
                }
            };
            txt.setOnClickListener(mailListener);
        }
        else if (type == 6 && Bulletin.isType10(authority)) {
            icon.setImageResource(R.drawable.provincia);
            icon.setVisibility(View.VISIBLE);
            icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
            LinearLayout mvToTop = rootView.findViewById(R.id.top_layout);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.row_provincia, mvToTop, false);
            mvToTop.addView(view);
            mvToTop.setVisibility(View.VISIBLE);
        }
        else if (type == 6 && Bulletin.isType11(authority)) {
            // Only the logo is set here: no row is added and no listener is attached, unlike the
            // branches around it.
            icon.setImageResource(R.drawable.emofvg);
            icon.setVisibility(View.VISIBLE);
            icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
        }
        else if (type == 6 && Bulletin.isType12(authority)) {
            icon.setImageResource(R.drawable.assoprociv);
            icon.setVisibility(View.VISIBLE);
            icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
            LinearLayout mvToTop = rootView.findViewById(R.id.top_layout);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.row_assoprociv, mvToTop, false);
            mvToTop.addView(view);
            mvToTop.setVisibility(View.VISIBLE);
            TextView txt = (TextView) rootView.findViewById(R.id.assoprocivlink);
            if (txt == null)
                return;
            View.OnClickListener linkListener = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("https://www.associazionenazionaledisastermanager.it"));
                    startActivity(browserIntent);
                }
            };
            txt.setOnClickListener(linkListener);
        }
        else if (type == 6 && Bulletin.isType13(authority)) {
            icon.setImageResource(R.drawable.mantova);
            icon.setVisibility(View.VISIBLE);
            icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
            LinearLayout mvToTop = rootView.findViewById(R.id.top_layout);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.row_mantova, mvToTop, false);
            mvToTop.addView(view);
            mvToTop.setVisibility(View.VISIBLE);
        }
        else if (type == 6 && Bulletin.isType14(authority)) {
            icon.setImageResource(R.drawable.cividaleonline);
            icon.setVisibility(View.VISIBLE);
            icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
            LinearLayout mvToTop = rootView.findViewById(R.id.top_layout);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.row_cividaleonline, mvToTop, false);
            mvToTop.addView(view);
            mvToTop.setVisibility(View.VISIBLE);
        }
        else if (type == 6 && Bulletin.isType15(authority)) {
            icon.setImageResource(R.drawable.mecorrimento);
            icon.setVisibility(View.VISIBLE);
            icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
            LinearLayout mvToTop = rootView.findViewById(R.id.top_layout);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.row_mecorrimento, mvToTop, false);
            mvToTop.addView(view);
            mvToTop.setVisibility(View.VISIBLE);
        }
        else if (type == 6 && Bulletin.isType16(authority)) {
            icon.setImageResource(R.drawable.arpac);
            icon.setVisibility(View.VISIBLE);
            icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
            LinearLayout mvToTop = rootView.findViewById(R.id.top_layout);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.row_arpac, mvToTop, false);
            mvToTop.addView(view);
            mvToTop.setVisibility(View.VISIBLE);
        }
        else if (type == 6 && Bulletin.isType17(authority)) {
            icon.setImageResource(R.drawable.corfu);
            icon.setVisibility(View.VISIBLE);
            icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
            LinearLayout mvToTop = rootView.findViewById(R.id.top_layout);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.row_corfu, mvToTop, false);
            mvToTop.addView(view);
            mvToTop.setVisibility(View.VISIBLE);
        }
        else if (type == 6 && Bulletin.isType18(authority)) {
            icon.setImageResource(R.drawable.verona);
            icon.setVisibility(View.VISIBLE);
            icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
            LinearLayout mvToTop = rootView.findViewById(R.id.top_layout);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.row_verona, mvToTop, false);
            mvToTop.addView(view);
            mvToTop.setVisibility(View.VISIBLE);
        }
        else if (type == 6 && Bulletin.isType19(authority)) {
            icon.setImageResource(R.drawable.sospensioneit);
            icon.setVisibility(View.VISIBLE);
            icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
            LinearLayout mvToTop = rootView.findViewById(R.id.top_layout);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.row_sospensione, mvToTop, false);
            mvToTop.addView(view);
            mvToTop.setVisibility(View.VISIBLE);
        }
        else if (type == 6 && Bulletin.isType20(authority)) {
            icon.setImageResource(R.drawable.comune);
            icon.setVisibility(View.VISIBLE);
            icon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rootView.findViewById(R.id.btn_map).setVisibility(View.GONE);
            LinearLayout mvToTop = rootView.findViewById(R.id.top_layout);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.row_comune, mvToTop, false);
            mvToTop.addView(view);
            mvToTop.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a two-entry dialog where position 0 is label1 and position 1 is label2, matching the
     * firstMapLabel and secondMapLabel built in onCreateView. The dialog is shown first so the click listener can
     * dismiss it.
     */
    private void showMapChoice(View v, final String label1, final String label2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View content = View.inflate(getActivity(), R.layout.map_popup, null);
        builder.setView(content);
        final AlertDialog dialog = builder.show();
        // The list lives inside the inflated dialog content, so it is found through content, not
        // rootView.
        ListView elencoPopup = (ListView) content.findViewById(R.id.elencoPopup);
        String items[] = new String[] { label1, label2 };
        ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items);
        elencoPopup.setAdapter(adapter);
        elencoPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Dismissing first closes the dialog whether the branch then reloads the page or
                // shows the offline error.
                dialog.dismiss();
                switch (pos) {
                // Each entry sets the phase of the shared url before reloading: today for
                // the first, tomorrow for the second.
                case 0:
                    if (AreaFilter.url.length() > 0) {
                        // replace swaps every occurrence. If url contains neither word, it is left
                        // unchanged and the page reloads with the same link.
                        AreaFilter.url = AreaFilter.url.replace("tomorrow", "today");
                        // RadarFragment.mainActivity is a static reference, so it must already be
                        // set when an entry is tapped.
                        RadarFragment.mainActivity.openPage21();
                        return;
                    }
                    break;
                case 1:
                    if (AreaFilter.url.length() > 0) {
                        AreaFilter.url = AreaFilter.url.replace("today", "tomorrow");
                        RadarFragment.mainActivity.openPage21();
                        return;
                    }
                    break;
                default:
                    return;
                }
                // Reached only for position 0 or 1 when url is empty.
                MeteoUtils.showAlertDialog(AreaFilter.this.getContext(), R.string.errdialog, R.string.offlinetext);
            }
        });
    }

    private void openFacebook() {
        Intent intent = new Intent(getActivity(), FacebookActivity.class);
        intent.putExtra("rowid", rowId);
        startActivity(intent);
    }

    /**
     * Returns the labels of the areas ticked in the default shared preferences, in labelIds order.
     * Each key is the string behind AlertsFragment.prefKeys[i], and a missing key counts as
     * unticked. With nothing ticked the list is empty, so the highlight loops in onCreateView do
     * nothing. The raw list holds only Strings, which is what those loops expect.
     */
    static public ArrayList getSelectedAuthorities(Context context) {
        ArrayList res = new ArrayList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (int i = 0; i < 20; ++i) {
            boolean checked = prefs.getBoolean(context.getResources().getString(AlertsFragment.prefKeys[i]), false);
            if (checked)
                res.add(context.getResources().getString(AreaFilter.labelIds[i]));
        }
        return res;
    }

    private void shareAlert() {
        // convertAnchorsToText runs on the HTML before stripHtml, so it still sees the anchor
        // tags. The attribution text and the internal_weather_link string are then appended after
        // a newline.
        String msg = MeteoUtils.stripHtml(MeteoUtils.convertAnchorsToText(message)) + "\nda Allarme Meteo Italia " + getResources().getString(R.string.internal_weather_link);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The subject is the alert time in MeteoUtils.dateTimeFormat, a space, then the title from
        // "nakedtitle" rather than the one shown on screen.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, MeteoUtils.dateTimeFormat.format(date) + " " + plainTitle);
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(sendIntent, getActivity().getResources().getString(R.string.sharevia)));
    }


    /**
     * Builds the date, a space, a headline for the type, a space and letsdothis. Types other than
     * 1, 2, 3 and 6 return without opening anything. For type 6 the Bulletin.regionName result is
     * formatted into meteountranslated, except for authority 4, which uses the mistral text.
     */
    private void shareBySms() {
        String msg = MeteoUtils.dateTimeFormat.format(date) + " ";
        switch (type) {
            case 2:
                msg += getResources().getString(R.string.hydroalertuntranslated);
                break;

            case 3:
                msg += getResources().getString(R.string.temporalucuntranslated);
                break;

            case 6:
                if (authority != 4)
                    msg += getString(R.string.meteountranslated, Bulletin.regionName(authority));
                else
                    msg += getResources().getString(R.string.mistraluntranslated);
                break;

            case 1:
                msg += getResources().getString(R.string.arpauntranslated);
                break;

            default:
                return;
        }

        msg = msg + " " + getResources().getString(R.string.letsdothis);

        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // SMS body is limited to 160 characters
        if (msg.length() > 160)
            msg = msg.substring(0, 157) + "...";
        // After the cut, a 200-character text becomes its first 157 characters plus "...", exactly
        // 160; texts of 160 or fewer pass unchanged. The sms_body extra together with the mms-sms
        // type targets the messaging app.
        sendIntent.putExtra("sms_body", msg);
        sendIntent.setType("vnd.android-dir/mms-sms");

        // A device with no app for this intent throws ActivityNotFoundException, which is shown as
        // the smsfailure dialog instead of ending the app.
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException anfe) {
            MeteoUtils.showAlertDialog(getActivity(), R.string.errdialog, R.string.smsfailure);
        }
    }


    /**
     * Turns the drawer indicator back on, since the legend link in onCreateView turns it off
     * before opening the info page. The cast assumes the host is MainActivity, as everywhere in
     * this class.
     */
    @Override public void onDestroy() {
        ((MainActivity) getActivity()).drawerToggle.setDrawerIndicatorEnabled(true);
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.fb:
                openFacebook();
                break;
            case R.id.share:
                shareAlert();
                break;
            case R.id.sms:
                shareBySms();
                break;
            // Flips the stored large-text flag and saves it with commit, which writes it
            // synchronously, so the next onCreateView reads the new value. The size becomes 18
            // when large and 14 otherwise, while onCreateView applies 18 only for the large flag
            // and otherwise keeps the layout's own size.
            case R.id.fontsize:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean large = !prefs.getBoolean(getActivity().getResources().getString(R.string.pref_large), false);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean(getResources().getString(R.string.pref_large), large);
                ed.commit();
                ((TextView)rootView.findViewById(R.id.text_view)).setTextSize(large ? 18 : 14);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Adds the fb, share, sms and fontsize items that onOptionsItemSelected handles. This is
        // called only because onCreate enabled the options menu.
        inflater.inflate(R.menu.alert_option_menu, menu);
    }

    /**
     * The order of steps matters: type, authority and the location fields are read before
     * setupSection and setupLocation use them, and date is set before url and the map labels are
     * derived from it. Without arguments the bare layout is returned and every field keeps its
     * default value.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.alert_description, container, false);
        Bundle args = getArguments();
        if (args == null)
            return rootView;

        // Bundle's getInt, getFloat and getLong return 0 for missing keys, so an absent
        // location_type hides the location row and absent coordinates become 0.
        type = args.getInt("type");
        authority = args.getInt("ente");
        latitude = args.getFloat("latitude");
        longitude = args.getFloat("longitude");
        locationType = args.getInt("location_type");

        setupSection();
        setupLocation();

        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        // typeName supplies the plain title, which onResume and onPause later wrap in a colour
        // tag.
        actionBar.setTitle(Bulletin.typeName(type, authority));

        // Both titles fall back to the empty string, so setText and the share subject never
        // receive null.
        title = args.getString("title");
        if (title == null)
            title = "";
        plainTitle = args.getString("nakedtitle");
        if (plainTitle == null)
            plainTitle = "";

        TextView tv = (TextView)rootView.findViewById(R.id.title_view);
        tv.setText(title);

        message = args.getString("message");
        date = new Date(args.getLong("date"));
        // Truncates the alert time to local midnight of the same day, so url depends only on the
        // calendar day: an alert at 14:35 gives the same link as one at 08:10 on that day.
        Calendar midnight = Calendar.getInstance();
        midnight.setTime(date);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);

        // Overwrites the static url shared by every instance, which showMapChoice later switches
        // between today and tomorrow.
        url = MeteoUtils.getLinkForDate(getContext(), midnight.getTime());

        // A null message is shown as empty text and skips all colouring.
        if (message == null)
            message = "";
        else if (type == 2) {
            // The leading space in " rossa" limits matches to text preceded by a space, and the
            // replacement keeps that space, so spacing is unchanged. Each pass runs on the output
            // of the previous one, inserted tags included.
            message = highlight(message, "(?i: rossa)", " ROSSA", "FF0000");
            message = highlight(message, "(?i:gialla)", "GIALLA", "FFFF00");
            message = highlight(message, "(?i:arancione)", "ARANCIONE", "FF8000");

            ArrayList<String> authorities = AreaFilter.getSelectedAuthorities(getActivity());
            for (String auth: authorities) {
                // formatRegionNames must return at least one name because index 0 is read
                // unconditionally. The names are joined into one alternation, so names A and B
                // give the pattern "A|B", and each match becomes the area label in red.
                String[] subregions = MeteoUtils.formatRegionNames(auth);
                String regionPattern = subregions[0];
                for (int i = 1; i < subregions.length; ++i)
                    regionPattern += "|" + subregions[i];
                message = highlight(message, regionPattern, auth, "FF0000");
            }
        }
        else if (type == 1) {
            message = highlight(message, "(?i:elevata)", "ELEVATA", "FF0000");
            message = highlight(message, "(?i:ordinaria)", "ORDINARIA", "FFFF00");
            message = highlight(message, "(?i:moderata)", "MODERATA", "FF8000");

            ArrayList<String> authorities = AreaFilter.getSelectedAuthorities(getActivity());
            for (String auth: authorities) {
                String[] subregions = MeteoUtils.formatRegionNames(auth);
                String regionPattern = subregions[0];
                for (int i = 1; i < subregions.length; ++i)
                    regionPattern += "|" + subregions[i];
                // For type 1 the alternation also includes the uppercase label, and every match
                // becomes that uppercase label in green: label X with names A and B gives the
                // pattern "(X|A|B)".
                message = highlight(message, "(" + auth.toUpperCase() + "|" + regionPattern + ")", auth.toUpperCase(), "00FF00");
            }
        }

        tv = (TextView)rootView.findViewById(R.id.text_view);
        tv.setMovementMethod(new MeteoUtils.SafeLinkMovementMethod());
        // Html.fromHtml turns the font tags added by highlight into coloured spans for display.
        tv.setText(Html.fromHtml(message));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Only the large setting changes the size here; otherwise the size from the layout is
        // kept.
        boolean large = prefs.getBoolean(getActivity().getResources().getString(R.string.pref_large), false);
        if (large)
            tv.setTextSize(18);

        // getLong returns 0 when "rowid" is missing, which replaces the field's -1 default.
        rowId = args.getLong("rowid");

        final String firstMapLabel;
        final String secondMapLabel;
        // DateUtils.isToday compares against the device's current day. For today the two labels
        // are fixed strings; for any other day they are built from date and the following day. An
        // alert on the last day of a month gets a second label on the 1st of the next month,
        // because Calendar.add rolls the month over.
        if (DateUtils.isToday(date.getTime())) {
            firstMapLabel = getResources().getString(R.string.today_16_24);
            secondMapLabel = getResources().getString(R.string.tomorrow_00_16);
        } else {
            SimpleDateFormat sdf = MeteoUtils.dateFormat;
            firstMapLabel = "Mappa " + sdf.format(date) + " 16-24";
            Calendar tomorrowCal = Calendar.getInstance();
            tomorrowCal.setTime(date);
            tomorrowCal.add(Calendar.DATE, 1);
            secondMapLabel = "Mappa " + sdf.format(tomorrowCal.getTimeInMillis()) + " 00-16";
        }

        // The button and the icon open the same dialog. The type 6 branches in setupSection hide
        // the button, which leaves the icon as the only trigger there.
        Button btn = (Button)rootView.findViewById(R.id.btn_map);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showMapChoice(v, firstMapLabel, secondMapLabel);
            }
        });

        View mapIcon = rootView.findViewById(R.id.icon);
        mapIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showMapChoice(v, firstMapLabel, secondMapLabel);
            }
        });

        TextView legend = (TextView)rootView.findViewById(R.id.legend);
        // The legend view is optional in the layout, so its listener is attached only when the
        // view is found.
        if (legend != null) {
            legend.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Fragment fragment = new InfoFragment();
                    Bundle args2 = new Bundle();
                    args2.putString("title", getResources().getString(R.string.legend));
                    fragment.setArguments(args2);
                    FragmentManager fragmentManager = AreaFilter.this.getActivity().getSupportFragmentManager();
                    ((MainActivity) AreaFilter.this.getActivity()).drawerToggle.setDrawerIndicatorEnabled(false);
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            });
        }

        return rootView;
    }

    @Override public void onPause() {
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        // Rewraps the title in white. toString drops the spans of any earlier colour, so tags
        // never nest across pause and resume cycles.
        actionBar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + actionBar.getTitle().toString() + "</font>"));
        super.onPause();
    }

    @Override public void onResume() {
        MeteoUtils.noOpContext(getActivity());
        super.onResume();

        String col;
        // Type 2 gives yellow, 3 red, 6 orange or green for authority 4, and anything else white.
        switch (type) {
            case 2:
                col = "FFFF00";
                break;

            case 3:
                col = "FF0000";
                break;

            case 6:
                if (authority != 4)
                    col = "FF8000";
                else
                    col = "00FF00";
                break;

            default:
                col = "FFFFFF";
        }

        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        // The same toString step strips the previous colour before the new font tag is applied to
        // the title set in onCreateView.
        actionBar.setTitle(Html.fromHtml("<font color=\"#" + col + "\">" + actionBar.getTitle().toString() + "</font>"));
    }
}
