/*
 * Runs a registration form screen that keeps the user's details in default shared preferences and
 * sends them to a server through UserDataClient. On resume, stored values fill the text fields and
 * the account picker may be offered for the email. A background PlaceLoadTask then reads region,
 * province and town lists from UTF-16 raw resources into static arrays, and each finished load
 * drives the setup of the next spinner along the region, province, town chain. Spinner position 0
 * is always a "--" placeholder, so position p maps to data row p-1. Form values are written back
 * to preferences on pause and before each register or unregister request, and the result codes of
 * those requests set PREF_USER_IS_REGISTERED.
 */
package app.registration;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

import app.network.UserDataClient;
import app.alerts.ui.MeteoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Keeps the place lists in static fields. A list loaded once is reused by later instances of the
 * fragment until a different region or province replaces it.
 */
public class RegistrationFragment extends Fragment {
    /**
     * Pairs index for index with userFieldIds: entry i names the preference that the EditText
     * userFieldIds[i] is read from and written to.
     */
    static final String[] userPrefKeys = new String[] { "PREF_USER_NAME",
        "PREF_USER_SURNAME", "PREF_USER_MOBILE", "PREF_USER_ADDRESS", "PREF_USER_CAP",
        "PREF_USER_YEAR", "PREF_USER_JOB" };
    /**
     * Must keep the same length and order as userPrefKeys, because populateFields and
     * saveFormValues walk both arrays with one index.
     */
    static final int[] userFieldIds = new int[] { R.id.input_name, R.id.input_surname, R.id.input_mobile, R.id.input_address, R.id.input_cap,
        R.id.input_year, R.id.input_job };
    /**
     * Region names with "--" at index 0 and one name per data row after it. It stays null until
     * readRegions runs, and readRegions returns early while it is set, so regions are read only
     * once while the class stays loaded.
     */
    static String[] regionNames = null;
    /**
     * One row per region: its id, the 1-based row of its first province in the province resource,
     * and its province count.
     */
    static int[][] regionData = null;
    /**
     * Region id whose provinces are held in provinceNames and provinceData; 0 until the first
     * province load.
     */
    static int loadedRegionId = 0;
    static String[] provinceNames = null;
    /**
     * One row per province: its id, a byte offset into the town resource where its towns start,
     * and its town count.
     */
    static int[][] provinceData = null;
    /**
     * Province id whose towns are held in townNames and townData; 0 until the first town load.
     */
    static int loadedProvinceId = 0;
    static String[] townNames = null;
    /**
     * One row per town with four integer columns, of which this class reads only the first, the
     * town id.
     */
    static int[][] townData = null;
    static int loadedTownId = 0;
    /**
     * validateForm checks these in order. Each key pairs with the default at the same index in
     * requiredDefaults and the message at the same index in requiredMessageIds, so the three
     * arrays must keep one length.
     */
    static final String[] requiredPrefKeys = new String[] { "PREF_USER_NAME", "PREF_USER_SURNAME",
        "PREF_USER_REGION", "PREF_USER_PROVINCE", "PREF_USER_TOWN", "PREF_USER_MOBILE" };
    /**
     * The place keys default to "--", the spinner placeholder text. A place that was never saved
     * therefore counts as empty, just like the "" that saveFormValues writes for position 0.
     */
    static final String[] requiredDefaults = new String[] { "", "", "--", "--", "--", "" };
    static final int[] requiredMessageIds = new int[] { R.string.alert_message_name_is_empty, R.string.alert_message_surname_is_empty,
        R.string.alert_message_region_is_empty, R.string.alert_message_province_is_empty, R.string.alert_message_town_is_empty,
        R.string.alert_message_mobile_is_empty };
    /**
     * Default shared preferences, assigned in populateFields. saveRegistrationState, saveEmail,
     * the spinner setup and reset methods and the readers all use it, so they rely on
     * populateFields having run first.
     */
    SharedPreferences prefs;
    /**
     * Holds the most recently created progress dialog, whether it came from a registration request
     * or from a place load; onProgressUpdate writes to whichever dialog it holds.
     */
    ProgressDialog progressDialog = null;
    /**
     * Inflated in onCreateView; every findViewById call in the class goes through it.
     */
    View rootView = null;
    /**
     * accountPickerOpen stops a second picker from starting while one is showing. canAskPermission
     * lets the permission prompt and the picker be offered only once per view creation.
     */
    boolean accountPickerOpen = false, canAskPermission = true;

    /**
     * Returns false at the first failing check and shows one alert for it. The checks run in this
     * order: the required entries in array order, then the PREF_USER_ALLOW flag, then a stored
     * email. It reads preferences, not the widgets, so saveFormValues must run first. Example:
     * with a name set and the surname "", it stops at index 1 with the surname message.
     */
    private boolean validateForm() {
        boolean valid = true;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        for (int i = 0; i < requiredPrefKeys.length; i++) {
            String userSet = settings.getString(requiredPrefKeys[i], requiredDefaults[i]);
            if (0 == userSet.length() || userSet.equals(requiredDefaults[i])) {
                valid = false;
                MeteoUtils.showAlertDialog(getActivity(), R.string.error_message_empty_field, requiredMessageIds[i]);
                break;
            }
        }
        if (valid && !settings.getBoolean("PREF_USER_ALLOW", false)) {
            valid = false;
            MeteoUtils.showAlertDialog(getActivity(), R.string.error_message_empty_field, R.string.alert_message_email_is_empty);
        }
        if (valid && settings.getString("PREF_USER_EMAIL", "").equals("")) {
            valid = false;
            MeteoUtils.showAlertDialog(getActivity(), R.string.error_message_empty_field, R.string.alert_message_email_is_empty);
        }
        return valid;
    }

    /**
     * Runs only while canAskPermission is true. Request code 1 is matched in
     * onRequestPermissionsResult.
     */
    private void requestAccountPermission() {
        // Asks for GET_ACCOUNTS only while it is missing and asking is still allowed; in every
        // other case it goes straight to the account picker.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS)!= PackageManager.PERMISSION_GRANTED && canAskPermission) {
            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 1);
        } else {
            pickAccount();
        }
    }

    /**
     * Maps a data row index (spinner position minus one) to the province id in column 0.
     */
    private int getProvinceId(int provinceIndex) {
        return provinceData[provinceIndex][0];
    }

    /**
     * Linear search over provinceData for the given id. It returns 0 when nothing matches, which
     * is the same value as a match on the first row. The bound provinceNames.length-1 equals the
     * row count because of the "--" entry.
     */
    private int findProvinceIndex(int provinceId) {
        int i, ndx = 0, provinceCount = provinceNames.length-1;
        for (i=0; i<provinceCount; i++) if (provinceData[i][0] == provinceId) {
            ndx = i;
            break;
        }
        return ndx;
    }

    private int getRegionId(int regionIndex) {
        return regionData[regionIndex][0];
    }

    /**
     * Searches the first 20 rows, the count that readRegions always loads. An unknown id gives
     * index 0, so callers that add 1 for the placeholder then select the first region.
     */
    private int findRegionIndex(int regionId) {
        int i, ndx = 0, regionCount = 20;
        for (i=0; i<regionCount; i++) if (regionData[i][0] == regionId) {
            ndx = i;
            break;
        }
        return ndx;
    }

    private int getTownId(int townIndex) {
        return townData[townIndex][0];
    }

    /**
     * Static like the arrays it reads, with the same search and the same not-found result of 0 as
     * findProvinceIndex.
     */
    public static int findTownIndex(int townId) {
        int i, ndx = 0, townCount = townNames.length-1;
        for (i=0; i<townCount; i++) if (townData[i][0] == townId) {
            ndx = i;
            break;
        }
        return ndx;
    }

    /**
     * Called from onResume. It refreshes prefs, copies the stored text, email, allow flag and
     * gender position into the widgets, and ends by starting the chained place loads. Because it
     * runs on every resume, the spinners are rebuilt from the stored ids each time the screen
     * returns.
     */
    private void populateFields() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        for (int i = 0; i < userPrefKeys.length; i++) {
            EditText fld = (EditText) rootView.findViewById(userFieldIds[i]);
            fld.setText(prefs.getString(userPrefKeys[i], ""));
        }
        String userEmail = prefs.getString("PREF_USER_EMAIL", "");
        TextView emailFld = (TextView) rootView.findViewById(R.id.reg_user_email);
        emailFld.setText(userEmail);
        // Offers the account picker only while no email is stored, once per view: a denied
        // permission or a cancelled picker is not asked again on every resume.
        if (userEmail.equals("") && canAskPermission) {
            requestAccountPermission();
        }
        CheckBox allowFld = (CheckBox) rootView.findViewById(R.id.reg_allow_data);
        allowFld.setChecked(prefs.getBoolean("PREF_USER_ALLOW", false));
        Spinner userGenderFld = (Spinner) rootView.findViewById(R.id.reg_sex);
        // Gender is stored as a spinner position, not as text, so it depends on the order of
        // R.array.options_sex.
        userGenderFld.setSelection(prefs.getInt("PREF_USER_GENDER", 0));
        loadRegionsAsync();
    }

    /**
     * Posts the stored profile in the background, and the integer result picks the dialog. Results
     * 0 and 1 both mark the user as registered; any other value only shows an error.
     */
    private void registerUser() {
        AsyncTask<Void, Void, Integer> registerUserTask = new AsyncTask <Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return UserDataClient.sendUserProfile(getActivity());
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The Hide button may already have dismissed the dialog, so it is dismissed here
                // only while it still shows.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result == 0) {
                    saveRegistrationState(true);
                    MeteoUtils.showFragmentDialog(RegistrationFragment.this, R.string.dialog_registration, R.string.alert_message_registration_started);
                } else {
                    if (result == 1) {
                        saveRegistrationState(true);
                        MeteoUtils.showFragmentDialog(RegistrationFragment.this, R.string.dialog_registration, R.string.alert_message_registration_modified);
                    } else {
                        MeteoUtils.showAlertDialog(getActivity(), R.string.dialog_registration, R.string.error_message_registration);
                    }
                }
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                // Back and outside touches cannot cancel it, but the positive button hides it
                // while the request keeps running.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getResources().getString(R.string.progress_message_registering_user));
                progressDialog.setCancelable(false);
                progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.option_hide), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {progressDialog.dismiss();}});
                progressDialog.show();
                super.onPreExecute();
            }
        };
        // doInBackground ignores the two null arguments.
        registerUserTask.execute((Void)null, (Void)null);
    }

    /**
     * The accountPickerOpen guard makes repeated calls start a single picker; onActivityResult
     * clears the flag. Only Google account types are listed.
     */
    private void launchAccountPicker() {
        if (!accountPickerOpen) {
            Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
            accountPickerOpen = true;
            startActivityForResult(intent, 2);
        }
    }

    private void pickAccount() {
        launchAccountPicker();
    }

    /**
     * commit writes synchronously, so the flag is stored before the dialog that follows is shown.
     */
    private void saveRegistrationState(boolean registered) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("PREF_USER_IS_REGISTERED", registered);
        prefsEditor.commit();
    }

    /**
     * Ignores null or empty names, so a blank result never clears a stored email. Otherwise it
     * updates both the visible field and PREF_USER_EMAIL.
     */
    private void saveEmail(String userEmail) {
        if (null != userEmail && !userEmail.equals("")) {
            TextView emailFld = (TextView) rootView.findViewById(R.id.reg_user_email);
            emailFld.setText(userEmail);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("PREF_USER_EMAIL", userEmail);
            prefsEditor.commit();
        }
    }

    /**
     * First step of the chain: the regions task's onPostExecute calls setupRegionSpinner.
     */
    private void loadRegionsAsync() {
        new PlaceLoadTask().execute(PlaceLoadTask.LOAD_REGIONS);
    }

    /**
     * Selects the stored region, using its index plus one for the placeholder. With a stored
     * region it then loads that region's provinces; with none it clears the stored province and
     * sets up the province spinner at once. Example: a stored id found at row 4 selects position
     * 5.
     */
    private void setupRegionSpinner() {
        int selectedIndex = 0, regionId = prefs.getInt("PREF_REGION_REGISTRATION", 0);
        if (regionId > 0) selectedIndex = findRegionIndex(regionId)+1;
        Spinner regionSpn = (Spinner) rootView.findViewById(R.id.reg_region);
        if (null != regionNames) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, regionNames);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            regionSpn.setAdapter(adapter);
            regionSpn.setSelection(selectedIndex);
        }
        if (regionId == 0) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("PREF_PROVINCE_REGISTRATION", 0);
            prefsEditor.commit();
            setupProvinceSpinner();
        } else {
            // With no follow-up argument the task uses ACTION_LOAD, so it continues with
            // setupProvinceSpinner and keeps the stored province selection.
            new PlaceLoadTask().execute(PlaceLoadTask.LOAD_PROVINCES, regionId);
        }
    }

    /**
     * Same pattern one level down. It selects the stored province and then either loads that
     * province's towns or clears the stored town and sets up the town spinner directly.
     */
    private void setupProvinceSpinner() {
        int selectedIndex = 0, provinceId = prefs.getInt("PREF_PROVINCE_REGISTRATION", 0);
        if (provinceId > 0) selectedIndex = findProvinceIndex(provinceId)+1;
        Spinner provinceSpn = (Spinner) rootView.findViewById(R.id.reg_province);
        if (null != provinceNames) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, provinceNames);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            provinceSpn.setAdapter(adapter);
            provinceSpn.setSelection(selectedIndex);
        }
        // The province spinner is enabled only once a region id is stored.
        if (prefs.getInt("PREF_REGION_REGISTRATION", 0) == 0) provinceSpn.setEnabled(false); else provinceSpn.setEnabled(true);
        if (provinceId == 0) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("PREF_TOWN_REGISTRATION", 0);
            prefsEditor.commit();
            setupTownSpinner();
        } else {
            // The default ACTION_LOAD makes this task finish in setupTownSpinner with the stored
            // town selected.
            new PlaceLoadTask().execute(PlaceLoadTask.LOAD_TOWNS, provinceId);
        }
    }

    /**
     * Last step of the chain. It also installs the three selection listeners, so they are attached
     * only after all spinners have had their setup pass, and attached again on every pass through
     * the chain.
     */
    private void setupTownSpinner() {
        int selectedIndex = 0, townId = prefs.getInt("PREF_TOWN_REGISTRATION", 0);
        if (townId > 0) selectedIndex = findTownIndex(townId)+1;
        final Spinner townSpn = (Spinner) rootView.findViewById(R.id.reg_town);
        if (null != townNames) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, townNames);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            townSpn.setAdapter(adapter);
            townSpn.setSelection(selectedIndex);
        }
        if (prefs.getInt("PREF_PROVINCE_REGISTRATION", 0) == 0) townSpn.setEnabled(false); else townSpn.setEnabled(true);
        final Spinner regionSpn = (Spinner) rootView.findViewById(R.id.reg_region);
        final Spinner provinceSpn = (Spinner) rootView.findViewById(R.id.reg_province);
        regionSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Choosing the placeholder empties and disables the lower levels without touching
                // preferences; saveFormValues later stores empty names for them.
                if (position == 0) {
                    provinceSpn.setSelection(0);
                    provinceSpn.setEnabled(false);
                    townSpn.setSelection(0);
                    townSpn.setEnabled(false);
                } else {
                    // Reloads only when the chosen region differs from the one whose provinces are
                    // cached. ACTION_RESET makes the task end in resetProvinceSpinner instead of
                    // restoring a stored selection.
                    if (getRegionId(position-1) != loadedRegionId) {
                        new PlaceLoadTask().execute(PlaceLoadTask.LOAD_PROVINCES, getRegionId(position-1), PlaceLoadTask.ACTION_RESET);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        provinceSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position == 0) {
                    townSpn.setSelection(0);
                    townSpn.setEnabled(false);
                } else {
                    // Same rule for towns: a new province id starts a town load that ends in
                    // resetTownSpinner.
                    if (getProvinceId(position-1) != loadedProvinceId) {
                        new PlaceLoadTask().execute(PlaceLoadTask.LOAD_TOWNS, getProvinceId(position-1), PlaceLoadTask.ACTION_RESET);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        townSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position != 0) {
                    getTownId(position-1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Runs after the provinces of a newly chosen region have loaded. It stores province 0, shows
     * the new list at its placeholder and enables it, and disables the town spinner while leaving
     * that spinner's adapter unchanged.
     */
    private void resetProvinceSpinner() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("PREF_PROVINCE_REGISTRATION", 0);
        prefsEditor.commit();
        Spinner province = (Spinner) rootView.findViewById(R.id.reg_province);
        province.setEnabled(true);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, provinceNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        province.setAdapter(adapter);
        province.setSelection(0);
        Spinner town = (Spinner) rootView.findViewById(R.id.reg_town);
        town.setSelection(0);
        town.setEnabled(false);
    }

    /**
     * Counterpart for towns after a province change: stores town 0 and shows the new town list at
     * its placeholder.
     */
    private void resetTownSpinner() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("PREF_TOWN_REGISTRATION", 0);
        prefsEditor.commit();
        Spinner town = (Spinner) rootView.findViewById(R.id.reg_town);
        town.setEnabled(true);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, townNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        town.setAdapter(adapter);
        town.setSelection(0);
    }

    /**
     * Copies every widget into preferences through one editor and a single commit. A place spinner
     * at position p>0 stores the id of row p-1 and the name at p. Position 0 stores an empty name
     * and leaves the stored id as it was. Example: town position 3 stores getTownId(2) and
     * townNames[3].
     */
    private void saveFormValues() {
        EditText fld;
        CheckBox allow;
        String placeName;
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        for (int i = 0; i < userPrefKeys.length; i++) {
            fld = (EditText) rootView.findViewById(userFieldIds[i]);
            prefsEditor.putString(userPrefKeys[i], fld.getText().toString());
        }
        TextView emailFld = (TextView) rootView.findViewById(R.id.reg_user_email);
        prefsEditor.putString("PREF_USER_EMAIL", emailFld.getText().toString());
        allow = (CheckBox) rootView.findViewById(R.id.reg_allow_data);
        prefsEditor.putBoolean("PREF_USER_ALLOW", allow.isChecked());
        Spinner userGenderFld = (Spinner) rootView.findViewById(R.id.reg_sex);
        int userGender = userGenderFld.getSelectedItemPosition();
        // INVALID_POSITION (-1) means the spinner has no selection; it is stored as 0.
        if (userGender == AdapterView.INVALID_POSITION) userGender = 0;
        prefsEditor.putInt("PREF_USER_GENDER", userGender);
        Spinner regionSpn = (Spinner) rootView.findViewById(R.id.reg_region);
        int regionPos = regionSpn.getSelectedItemPosition();
        placeName = "";
        if (regionPos > 0) {
            prefsEditor.putInt("PREF_REGION_REGISTRATION", getRegionId(regionPos-1));
            if (null != regionNames) placeName = regionNames[regionPos];
        }
        prefsEditor.putString("PREF_USER_REGION", placeName);
        Spinner provinceSpn = (Spinner) rootView.findViewById(R.id.reg_province);
        int provincePos = provinceSpn.getSelectedItemPosition();
        placeName = "";
        if (provincePos > 0) {
            prefsEditor.putInt("PREF_PROVINCE_REGISTRATION", getProvinceId(provincePos-1));
            if (null != provinceNames) placeName = provinceNames[provincePos];
        }
        prefsEditor.putString("PREF_USER_PROVINCE", placeName);
        Spinner townSpn = (Spinner) rootView.findViewById(R.id.reg_town);
        int townPos = townSpn.getSelectedItemPosition();
        placeName = "";
        if (townPos > 0) {
            prefsEditor.putInt("PREF_TOWN_REGISTRATION", getTownId(townPos-1));
            if (null != townNames) placeName = townNames[townPos];
        }
        prefsEditor.putString("PREF_USER_TOWN", placeName);

        prefsEditor.commit();
    }

    /**
     * Asks the server to drop the registration through UserDataClient.verifyEmail. Only result 0
     * clears PREF_USER_IS_REGISTERED; any other value leaves it and shows the error.
     */
    private void unregisterUser() {
        AsyncTask<Void, Void, Integer> unregisterUserTask = new AsyncTask <Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return UserDataClient.verifyEmail(getActivity());
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result == 0) {
                    MeteoUtils.showAlertDialog(getActivity(), R.string.dialog_registration, R.string.alert_message_unregistration_started);
                    saveRegistrationState(false);
                } else {
                    MeteoUtils.showAlertDialog(getActivity(), R.string.dialog_registration, R.string.error_message_registration);
                }
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getResources().getString(R.string.progress_message_unregistering_user));
                progressDialog.setCancelable(false);
                progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.option_hide), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {progressDialog.dismiss();}});
                progressDialog.show();
                super.onPreExecute();
            }
        };
        unregisterUserTask.execute((Void)null, (Void)null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 2 is the request code used in launchAccountPicker. The flag is cleared even on cancel;
        // the picker is offered again only with a new view.
        if (requestCode == 2) {
            accountPickerOpen = false;
            canAskPermission = false;
            // The chosen account name is taken as the email; saveEmail also shows it in the form.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String userEmail = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (userEmail != null && !userEmail.equals("")) saveEmail(userEmail);
                }
            }
        }
    }

    /**
     * Builds the widgets that do not depend on stored data; filling them waits for onResume. It
     * resets canAskPermission, so a fresh view may offer the permission prompt and the picker
     * again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_registration, container, false);
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(R.string.drawer_item_registration);
        Spinner genderSpinner = (Spinner) rootView.findViewById(R.id.reg_sex);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.options_sex, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);
        // Setup info buttons
        Button infoButton = (Button) rootView.findViewById(R.id.info_button_1);
        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MeteoUtils.showAlertDialog(getActivity(), R.string.info_title_privacy, R.string.info_text_privacy);
            }
        });
        infoButton = (Button) rootView.findViewById(R.id.info_button_2);
        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MeteoUtils.showAlertDialog(getActivity(), R.string.info_title_weather, R.string.info_text_weather);
            }
        });
        // Setup button for register user
        Button button = (Button) rootView.findViewById(R.id.reg_button);
        // Saves before validating because validateForm reads preferences; a failed check still
        // keeps the entered values.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveFormValues();
                if (validateForm()) {
                    registerUser();
                }
            }
        });
        // Setup button for unregister user
        button = (Button) rootView.findViewById(R.id.unreg_button);
        // Unregistering runs no validation, but the form is still saved first.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveFormValues();
                unregisterUser();
            }
        });
        canAskPermission = true;
        return rootView;
    }

    /**
     * Expects the host to be MainActivity and turns its drawer indicator back on when the fragment
     * is destroyed.
     */
    @Override
    public void onDestroy() {
        MainActivity mainAct = (MainActivity)getActivity();
        mainAct.drawerToggle.setDrawerIndicatorEnabled(true);
        super.onDestroy();
    }

    /**
     * Saving here keeps partly entered values when the user leaves the screen; onResume reloads
     * them.
     */
    @Override
    public void onPause() {
        saveFormValues();
        super.onPause();
    }

    /**
     * Request code 1 comes from requestAccountPermission. The picker opens only on a grant, and
     * asking stops either way until a new view is created.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickAccount();
                }
                canAskPermission = false;
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Each resume refills the form and restarts the place loading chain.
     */
    @Override
    public void onResume() {
        super.onResume();
        populateFields();
    }

    /**
     * Loads one place level per run. Its params are a type (LOAD_REGIONS, LOAD_PROVINCES or
     * LOAD_TOWNS), an id for provinces and towns, and an optional follow-up (ACTION_LOAD by
     * default, or ACTION_RESET). onPostExecute then calls the matching setup or reset method on
     * the UI thread, and that method may start the next task.
     */
    class PlaceLoadTask extends AsyncTask<Object, Object, Void> {
        public static final int LOAD_REGIONS = 0;
        public static final int LOAD_PROVINCES = 1;
        public static final int LOAD_TOWNS = 2;
        public static final int ACTION_LOAD = 0;
        public static final int ACTION_RESET = 1;
        int taskType;
        int followUpAction = ACTION_LOAD;
        // The dialog this task shows; a later task may meanwhile have put its own in progressDialog.
        ProgressDialog taskDialog = null;

        @Override
        protected Void doInBackground(Object... params) {
            taskType = (Integer)params[0];
            switch (taskType) {
                case LOAD_REGIONS:
                    readRegions();
                    break;
                case LOAD_PROVINCES:
                    int regionId = (Integer) params[1];
                    if (params.length > 2) followUpAction = (Integer)params[2];
                    readProvinces(regionId);
                    break;
                case LOAD_TOWNS:
                    int provinceId = (Integer) params[1];
                    if (params.length > 2) followUpAction = (Integer)params[2];
                    readTowns(provinceId);
                    break;
                default:
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismisses only this task's dialog, and clears the field only while it still holds it.
            taskDialog.dismiss();
            if (progressDialog == taskDialog) progressDialog = null;
            switch (taskType) {
                case LOAD_REGIONS:
                    setupRegionSpinner();
                    break;
                case LOAD_PROVINCES:
                    if (followUpAction == ACTION_LOAD) {
                        setupProvinceSpinner();
                    } else {
                        resetProvinceSpinner();
                    }
                    break;
                case LOAD_TOWNS:
                    if (followUpAction == ACTION_LOAD) {
                        setupTownSpinner();
                    } else {
                        resetTownSpinner();
                    }
                    break;
                default:
                    break;
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // The horizontal style shows the maximum and position set through onProgressUpdate.
            progressDialog = taskDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(R.string.progress_title_load);
            progressDialog.setMessage(getResources().getString(R.string.progress_message_load_data));
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        /**
         * Reads a progress tag first. Tag 0 (LOAD_REGIONS, and ACTION_LOAD, which has the same
         * value) sets the maximum and the message; tag 1 (LOAD_PROVINCES) sets the current
         * position. The readers pass these constants as progress tags, not as task types.
         */
        @Override
        protected void onProgressUpdate(Object... params) {
            int count;
            switch ((Integer) params[0]) {
                case LOAD_REGIONS:
                    count = (Integer)params[1];
                    progressDialog.setMax(count);
                    String message = (String)params[2];
                    progressDialog.setMessage(message);
                    break;
                case LOAD_PROVINCES:
                    count = (Integer)params[1];
                    progressDialog.setProgress(count);
                    break;
            }
            super.onProgressUpdate(params);
        }

        /**
         * Reads the header line and then 20 rows, each split on tabs into name, id, first province
         * row and province count. The fixed count of 20 must match both the resource and
         * findRegionIndex.
         */
        private void readRegions() {
            int regionCount = 20;
            if (null != regionNames) return;
            publishProgress(LOAD_REGIONS, regionCount, getResources().getString(R.string.progress_message_load_regions));
            regionNames = new String[regionCount+1];
            // regionData has no placeholder row while regionNames does, which is why spinner
            // position p maps to row p-1.
            regionData = new int[regionCount][3];
            InputStream istrm = getResources().openRawResource(R.raw.regioni);
            Pattern tabPattern = Pattern.compile("\t");
            Scanner scanner = new Scanner(istrm, "UTF-16");
            scanner.nextLine();
            String row, values[];
            regionNames[0] = "--";
            for (int i=0; i < regionCount; i++) {
                row = scanner.nextLine();
                values = tabPattern.split(row);
                regionNames[i+1] = values[0];
                regionData[i][0] = Integer.valueOf(values[1]);
                regionData[i][1] = Integer.valueOf(values[2]);
                regionData[i][2] = Integer.valueOf(values[3]);
                publishProgress(LOAD_PROVINCES, i);
            }
            scanner.close();
        }

        /**
         * Does nothing when this region's provinces are already cached. Otherwise it skips the
         * header and the rows before the region's first province, then reads the region's own
         * rows. Example: a region row holding 5 and 3 skips the header and 4 rows, reads 3
         * provinces, and builds a names array of length 4 with "--" first.
         */
        private void readProvinces(int regionId) {
            if ((regionId == loadedRegionId) && (null != provinceNames)) {
                return;
            }
            String row, values[];
            int i;
            int regionIdx = findRegionIndex(regionId);
            int firstItem = regionData[regionIdx][1] - 1;
            int provinceCount = regionData[regionIdx][2];
            provinceNames = new String[provinceCount+1];
            provinceData = new int[provinceCount][3];
            InputStream provinceStrm = getResources().openRawResource(R.raw.provincie);
            Pattern tabPattern = Pattern.compile("\t");
            Scanner provinceScanner = new Scanner(provinceStrm, "UTF-16");
            provinceScanner.nextLine();
            // The skip pass shows its own progress over firstItem rows before the read pass resets
            // the maximum to provinceCount.
            publishProgress(ACTION_LOAD, firstItem, getResources().getString(R.string.progress_message_load_provinces));
            for (i = 0; i < firstItem; i++) {
                provinceScanner.nextLine();
                publishProgress(LOAD_PROVINCES, i);
            }
            publishProgress(ACTION_LOAD, provinceCount, getResources().getString(R.string.progress_message_load_provinces));
            provinceNames[0] = "--";
            for (i=0; i < provinceCount; i++) {
                row = provinceScanner.nextLine();
                values = tabPattern.split(row);
                provinceNames[i+1] = values[0];
                // Column 2 of a province row is not kept. Column 3 becomes the byte offset and
                // column 4 the town count that readTowns uses.
                provinceData[i][0] = Integer.valueOf(values[1]);
                provinceData[i][1] = Integer.valueOf(values[3]);
                provinceData[i][2] = Integer.valueOf(values[4]);
                publishProgress(LOAD_PROVINCES, i);
            }
            provinceScanner.close();
            // A change from an earlier loaded region resets "PREF_PROVINCE_REGISTRATION"; the
            // first load (loadedRegionId 0) keeps it.
            if ((loadedRegionId != regionId) && (loadedRegionId != 0)) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putInt("PREF_PROVINCE_REGISTRATION", 0);
                prefsEditor.commit();
            }
            loadedRegionId = regionId;
        }

        /**
         * Does nothing when this province's towns are already cached. Otherwise it jumps to the
         * province's block by skipping the stored number of bytes in the town resource, then
         * decodes townCount lines as UTF-16. The offset must therefore fall on a line start in
         * that encoding.
         */
        private void readTowns(int provinceId) {
            if ((provinceId == loadedProvinceId) && (null != townNames)) {
                return;
            }
            String row, values[];
            int i;
            int provinceIdx = findProvinceIndex(provinceId);
            int townCount = provinceData[provinceIdx][2];
            townNames = new String[townCount+1];
            townData = new int[townCount][4];
            InputStream townStrm = getResources().openRawResource(R.raw.comuni);
            try {
                townStrm.skip(provinceData[provinceIdx][1]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Pattern tabPattern = Pattern.compile("\t");
            Scanner townScanner = new Scanner(townStrm, "UTF-16");
            publishProgress(ACTION_LOAD, townCount, getResources().getString(R.string.progress_message_load_towns));
            townNames[0] = "--";
            for (i=0; i < townCount; i++) {
                row = townScanner.nextLine();
                values = tabPattern.split(row);
                townNames[i+1] = values[0];
                townData[i][0] = Integer.valueOf(values[1]);
                townData[i][1] = Integer.valueOf(values[2]);
                townData[i][2] = Integer.valueOf(values[3]);
                townData[i][3] = Integer.valueOf(values[4]);
                publishProgress(LOAD_PROVINCES, i);
            }
            townScanner.close();
            // A change from an earlier loaded province resets "PREF_TOWN_REGISTRATION"; the first
            // load keeps it.
            if ((loadedProvinceId != provinceId) && (loadedProvinceId != 0)) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putInt("PREF_TOWN_REGISTRATION", 0);
                prefsEditor.commit();
            }
            loadedProvinceId = provinceId;
        }
    }

}
