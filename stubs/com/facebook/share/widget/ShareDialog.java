/*
 * Stand-in for the Facebook SDK's ShareDialog: shares link content for a Fragment. With no
 * Facebook app or server here, the share is made at once: show() checks the content, then returns
 * the outcome to the fragment's onActivityResult (on the main thread, after show returns), as the
 * SDK's share activity would. The fragment passes it to its CallbackManager, which calls the
 * registered FacebookCallback: onSuccess with a post id made from the content, or onError when
 * the content has no http(s) link.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    static final int REQUEST_CODE = 7301;
    private static final String EXTRA_POST_ID = "postId";
    private static final String EXTRA_ERROR = "error";

    private static int shareCount;

    private final Fragment fragment;

    public ShareDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data.hasExtra(EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else {
                    callback.onSuccess(new Sharer.Result(data.getStringExtra(EXTRA_POST_ID)));
                }
            }
        });
    }

    public void show(ShareLinkContent content) {
        final Intent result = new Intent();
        Uri url = content.getContentUrl();
        if (url == null || !("http".equals(url.getScheme()) || "https".equals(url.getScheme()))) {
            result.putExtra(EXTRA_ERROR, "The shared link must be an http or https URL: " + url);
        } else {
            result.putExtra(EXTRA_POST_ID, postId(content));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fragment.isAdded()) {
                    fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, result);
                }
            }
        });
    }

    /**
     * The number of this share, then a hash of what was shared.
     */
    private static synchronized String postId(ShareLinkContent content) {
        String hashtag = content.getShareHashtag() == null ? "" : content.getShareHashtag().getHashtag();
        String shared = content.getContentUrl() + "\n" + content.getQuote() + "\n" + hashtag;
        return ++shareCount + "_" + Integer.toHexString(shared.hashCode());
    }
}
