/*
 * Robolectric tests for the registration screen of MainActivity, run against a local stub server:
 * picking the account e-mail after the GET_ACCOUNTS permission, checking the form field by field,
 * filling the region, province and town spinners from a background place loader, and registering,
 * updating and cancelling a profile. setUp resets the server, the sync flag and the static place
 * tables of RegistrationFragment before building the activity, then opens the screen through the
 * menu list. The tests act on the views under root and read the outcome from the stub server's
 * profiles, from the default shared preferences and from the latest alert dialog. The helpers keep
 * the main looper running until background loads and requests finish, so every step sees settled
 * state.
 */
package app.registration;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import sync.DataSyncManager;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationFragmentTest {

    /**
     * The account name the simulated picker returns, and the key under which the stub server
     * stores the profile.
     */
    static final String EMAIL = "mario.rossi@example.it";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    StubServer server;
    RegistrationFragment registration;
    View root;

    @Before
    public void setUp() {
        // The server comes from ensureStarted and is reset before every test, so profiles stored
        // by an earlier test cannot change these asserts.
        server = StubServer.ensureStarted();
        server.reset();
        // The flag is static, so a value left by another test in the same JVM would still be set
        // here.
        DataSyncManager.inProgress = false;
        // The place tables are static: start each test without them.
        RegistrationFragment.regionNames = null;
        RegistrationFragment.provinceNames = null;
        RegistrationFragment.townNames = null;
        // choosePlace waits until these ids equal the chosen ones, so a stale id from an earlier
        // test could end that wait before the new list has loaded.
        RegistrationFragment.loadedRegionId = 0;
        RegistrationFragment.loadedProvinceId = 0;
        // setup() takes the activity through create, start and resume; the idle that follows runs
        // the work those steps posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        openRegistration();
    }

    /**
     * Opens menu section 9 and then entry 2 of its list, and reads the fragment now in
     * content_frame; it runs in setUp and again after a back press, replacing both fields each
     * time.
     */
    private void openRegistration() {
        activity.openMenuSelection(9, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);
        // The item view comes from the adapter, not from the list's children, so the click works
        // before any layout pass.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        registration = (RegistrationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        root = registration.getView();
    }

    @Test
    public void registersTheProfileThenUpdatesAndCancelsIt() throws Exception {
        // No e-mail yet: the account picker opens once the permission is granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // No e-mail is stored yet, so the first thing the screen asks for is GET_ACCOUNTS.
        assertEquals(Manifest.permission.GET_ACCOUNTS, asked.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The permission is granted in the shadow application before the result arrives, so a
        // later permission check by the fragment agrees with the result it receives.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Only the component is compared, against an intent built by the same AccountManager call
        // for "com.google" accounts, so the picker's extras do not matter.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, false, null, null, null, null).getComponent(),
                picker.getComponent());
        // The picker's result carries the name under KEY_ACCOUNT_NAME, and the screen shows it at
        // once in reg_user_email.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));
        assertEquals(EMAIL, ((TextView) root.findViewById(R.id.reg_user_email)).getText().toString());

        type(R.id.input_name, "Mario");
        type(R.id.input_surname, "Rossi");
        type(R.id.input_mobile, "3331234567");
        ((Spinner) root.findViewById(R.id.reg_sex)).setSelection(1);
        // Spinner positions 3, 1 and 2 give Lombardia, Milano and Sesto San Giovanni, with region
        // id 3 and province id 15, as the asserts below check.
        choosePlace(3, 1, 2);
        // Consent is needed: without it the validation test gets a refusal.
        root.findViewById(R.id.reg_allow_data).performClick();
        root.findViewById(R.id.reg_button).performClick();
        assertEquals("Registrazione avviata: riceverai un'e-mail per confermarla.", waitForMessage());
        Map<String, String> profile = server.getProfiles().get(EMAIL);
        assertEquals("Mario", profile.get("name"));
        assertEquals("Rossi", profile.get("surname"));
        assertEquals("1", profile.get("gender"));
        // The three names are joined with "|" so one assert checks all of them.
        assertEquals("Lombardia|Milano|Sesto San Giovanni", profile.get("region") + "|" + profile.get("province") + "|" + profile.get("town"));
        assertEquals("3|15", profile.get("region_id") + "|" + profile.get("province_id"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PREF_USER_IS_REGISTERED", false));

        // The same e-mail again: the profile changes.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(R.id.input_mobile, "3339999999");
        root.findViewById(R.id.reg_button).performClick();
        // Registering the same e-mail a second time gives the update message rather than a new
        // registration.
        assertEquals("I tuoi dati sono stati aggiornati.", waitForMessage());
        assertEquals("3339999999", server.getProfiles().get(EMAIL).get("mobile"));

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        root.findViewById(R.id.unreg_button).performClick();
        assertEquals("Cancellazione avviata: riceverai un'e-mail per confermarla.", waitForMessage());
        // Cancelling removes the profile from the server.
        assertFalse(server.getProfiles().containsKey(EMAIL));
        // The default here is true, so the assert passes only when false is actually stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PREF_USER_IS_REGISTERED", true));
    }

    @Test
    public void validationAsksForTheFirstMissingFieldInOrder() throws Exception {
        assertEquals("Inserisci il nome.", register());
        type(R.id.input_name, "Mario");
        assertEquals("Inserisci il cognome.", register());
        type(R.id.input_surname, "Rossi");
        assertEquals("Scegli la regione.", register());
        // Region chosen but the province left at placeholder 0, so the province is the missing
        // field.
        choosePlace(3, 0, 0);
        assertEquals("Scegli la provincia.", register());
        choosePlace(3, 1, 0);
        assertEquals("Scegli il comune.", register());
        choosePlace(3, 1, 2);
        assertEquals("Inserisci il numero di cellulare.", register());
        type(R.id.input_mobile, "3331234567");
        // Consent, then the e-mail: the same message for both.
        assertEquals("Serve un indirizzo e-mail e il consenso al trattamento dei dati.", register());
        root.findViewById(R.id.reg_allow_data).performClick();
        // This test never picks an account, so even with consent the e-mail is missing and the
        // message stays the same.
        assertEquals("Serve un indirizzo e-mail e il consenso al trattamento dei dati.", register());
        // None of the refused attempts reaches the server.
        assertTrue(server.getProfiles().isEmpty());
    }

    @Test
    public void everyProvinceReadsItsOwnTownsAtItsOffset() throws Exception {
        // Position 0 leaves the spinners at their placeholder; the call waits for the region list
        // to load, so regionData is filled before the loop.
        choosePlace(0, 0, 0);
        // The loader's own reads, province by province, with a dialog for its progress.
        registration.progressDialog = new ProgressDialog(activity);
        int provinces = 0, towns = 0;
        for (int r = 0; r < 20; r++) {
            // The loader is run on the test thread for each of the 20 regions; LOAD_PROVINCES
            // refills provinceData for that region's id.
            registration.new PlaceLoadTask().doInBackground(RegistrationFragment.PlaceLoadTask.LOAD_PROVINCES, RegistrationFragment.regionData[r][0]);
            for (int p = 0; p < RegistrationFragment.provinceData.length; p++) {
                int provinceId = RegistrationFragment.provinceData[p][0];
                // LOAD_TOWNS refills townData and townNames for this province; each town row's
                // second column must be this province's id.
                registration.new PlaceLoadTask().doInBackground(RegistrationFragment.PlaceLoadTask.LOAD_TOWNS, provinceId);
                for (int[] town : RegistrationFragment.townData)
                    assertEquals(RegistrationFragment.townNames[1] + " in " + provinceId, provinceId, town[1]);
                provinces++;
                towns += RegistrationFragment.townData.length;
            }
        }
        // Runs the work the direct loads posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Across the 20 regions the tables hold 65 provinces and 165 towns in all.
        assertEquals(65, provinces);
        assertEquals(165, towns);
    }

    @Test
    public void aDeniedPermissionOrACancelledPickerIsNotAskedAgainOnResume() {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A denied permission; the pause and resume that follow must not open the picker.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        assertFalse(registration.accountPickerOpen);
        // Granted before the next visit: the picker opens once, and cancelled stays closed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Waits for the place load to end before leaving, so the screen is not closed while its
        // dialog is up.
        waitFor(() -> registration.progressDialog == null);
        activity.onBackPressed();
        // With the permission now granted, reopening the screen starts the picker, which is
        // answered with RESULT_CANCELED.
        openRegistration();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        assertFalse(registration.accountPickerOpen);
        waitFor(() -> registration.progressDialog == null);
    }

    @Test
    public void resumesWhileThePlacesLoadLeaveNoDialog() {
        // The loaders wait until both resumes have started theirs.
        CountDownLatch hold = testsupport.BackgroundWork.holdTasks();
        controller.pause().resume().pause().resume();
        hold.countDown();
        waitFor(() -> registration.progressDialog == null);
        // Once both loads have ended, no dialog they showed, including the first load's progress
        // dialog, is still showing.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d.isShowing());
    }

    private void type(int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Picks the region, province and town at those spinner positions (0 the placeholder), waiting for each list. */
    private void choosePlace(int region, int province, int town) throws Exception {
        Spinner regions = root.findViewById(R.id.reg_region);
        // Waits for the spinner's listener and for the region list to finish loading before
        // selecting.
        waitFor(() -> regions.getOnItemSelectedListener() != null && registration.progressDialog == null);
        regions.setSelection(region);
        if (region == 0)
            return;
        // Spinner positions start with a placeholder, so position n is row n-1 of the table:
        // region 3 reads regionData[2][0], which is id 3 in the first test.
        int regionId = RegistrationFragment.regionData[region - 1][0];
        waitFor(() -> RegistrationFragment.loadedRegionId == regionId && registration.progressDialog == null);
        ((Spinner) root.findViewById(R.id.reg_province)).setSelection(province);
        if (province == 0)
            return;
        // Province 1 reads provinceData[0][0], which is 15 when Lombardia is chosen.
        int provinceId = RegistrationFragment.provinceData[province - 1][0];
        waitFor(() -> RegistrationFragment.loadedProvinceId == provinceId && registration.progressDialog == null);
        ((Spinner) root.findViewById(R.id.reg_town)).setSelection(town);
        // Runs the town spinner's selection callback, which is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the register button and returns the message it shows. */
    private String register() throws Exception {
        root.findViewById(R.id.reg_button).performClick();
        String message = waitForMessage();
        // Dismissing the dialog here lets the next call wait for a new message instead of finding
        // this one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return message;
    }

    private static String waitForMessage() throws Exception {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so the loader's progress dialog is excluded to
            // keep it from passing as the message.
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    private static void waitFor(BooleanSupplier condition) {
        // The wait is limited to 5000 ms; running out fails the test with "timed out".
        assertTrue("timed out", testsupport.BackgroundWork.waitFor(condition, 5000));
    }
}
