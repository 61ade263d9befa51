/*
 * Lets the user share one stored weather event to Facebook. Clicking the share button reloads the
 * event whose row id the hosting FacebookActivity holds, trims its text and shows a share dialog
 * that quotes the event title and text. The dialog reports back through a callback manager created
 * in onCreate. That manager only hears results because onActivityResult forwards them, and each
 * outcome shows a toast.
 */
package app.share;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.alerts.ui.MeteoUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.database.MeteoProvider;
import com.synerex.allarmemeteo.social.FacebookActivity;

import java.util.Date;

public class ShareFragment extends Fragment {

    /**
     * Enabled only after bindShareButton has attached the click handler.
     */
    Button shareButton = null;
    /**
     * These fields are static, so every instance shares the last loaded event. When the query
     * finds no row, the previous values stay, but loadShareData returns false and nothing is shared.
     */
    private static String titlePrefix;
    private static String subjectPrefix;
    private static String eventTitle;
    private static String eventDate;
    private static String shareText;
    CallbackManager callbackManager;
    ShareDialog shareDialog;

    /**
     * Returns false when the activity has no row id (-1) or the query finds no row. Column 1 holds
     * the text, column 2 the start time in milliseconds and column 4 the title.
     */
    private boolean loadShareData() {

        FacebookActivity activity = (FacebookActivity) getActivity();
        // The cast requires the hosting activity to be a FacebookActivity.
        if (activity.rowId == -1) {
            Log.e("meteodev", "Error in retrieveData");
            return false;
        }

        Cursor c = activity.getContentResolver().query(MeteoProvider.meteoUri,
                null,
                "ROWID = " + activity.rowId,
                null,
                null);
        boolean found = c.getCount() > 0;
        if (found) {

            c.moveToFirst();
            shareText = c.getString(1);
            shareText = MeteoUtils.stripHtml(shareText);
            // First cut: text longer than 400 characters keeps its first 400 characters plus an
            // ellipsis, 403 in all.
            if (shareText.length() > 400)
                shareText = shareText.substring(0, 400) + "...";
            Date eventStartDate = new Date(c.getLong(2));
            eventTitle = c.getString(4);
            eventDate = MeteoUtils.dateTimeFormat.format(eventStartDate);

            titlePrefix = getResources().getString(R.string.facebook_title_prefix);
            subjectPrefix = getResources().getString(R.string.facebook_subject_prefix);
        }
        // The cursor is closed on both paths before the result is returned.
        c.close();
        return found;
    }

    private void bindShareButton() {

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                shareEvent();
            }
        });
        shareButton.setEnabled(true);
    }

    /**
     * Shares the event with Facebook
     */
    private void shareEvent() {

        // The data is reloaded on every click, so the share uses the activity's current row id.
        if (!loadShareData())
            return;

        // Accorcia il testo se indispensabile
        final int maxLen = 300;
        // Second cut, to at most 300 characters including the ellipsis: a 403-character text
        // becomes its first 297 characters plus three dots.
        if (shareText.length() > maxLen)
            shareText = shareText.substring(0, maxLen - 3) + "...";

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.meteodev.allarmemeteo"))
                .setShareHashtag(new ShareHashtag.Builder().setHashtag("#AllarmeMeteoIt").build())
                .setQuote(eventTitle + "\n" + shareText).build();
        shareDialog.show(content);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Forwarding here lets the share dialog's registered callback receive its result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The callback manager must exist before the dialog registers its callback on it.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {

                // The success toast is shown only when the result object is not null.
                if (result != null) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.facebook_success), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancel() {

                Toast.makeText(getActivity(), getResources().getString(R.string.facebook_cancel), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException exception) {

                Toast.makeText(getActivity(), getResources().getString(R.string.facebook_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sharing, container, false);
        shareButton = (Button) rootView.findViewById(R.id.buttonShare);
        bindShareButton();
        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onResume() {

        MeteoUtils.noOpContext(getActivity());
        super.onResume();
    }
}
