/*
 * A Robolectric test that opens ImageViewer with "url" and "description" extras. It checks that
 * the description is shown and that the web view loaded the URL, then taps the expand toggle
 * twice. Each tap flips the image between gone and visible and swaps the toggle's text and arrow.
 */
package com.synerex.allarmemeteo;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    @Test
    public void showsTheDescriptionLoadsTheUrlAndTogglesTheImage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewer.class);
        intent.putExtra("url", "http://localhost:8765/photos/1.jpg");
        intent.putExtra("description", "Grandine a Bologna");
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();

        assertEquals("Grandine a Bologna", ((TextView) viewer.findViewById(R.id.imageDescription)).getText().toString());
        // The shadow WebView records the URL passed to the last load, so nothing is fetched.
        assertEquals("http://localhost:8765/photos/1.jpg", shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl());

        TextView toggle = viewer.findViewById(R.id.expandDescription);
        View image = viewer.findViewById(R.id.imageFill);
        // The image starts hidden, before any tap.
        assertEquals(View.GONE, image.getVisibility());

        toggle.performClick();
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(viewer.getString(R.string.toggle_hide_desc), toggle.getText().toString());
        // Index 2 of the compound drawables is the one on the right of the text.
        assertNotNull(toggle.getCompoundDrawables()[2]);
        // The shadow remembers which resource a drawable was built from, so the exact arrow can be
        // compared.
        assertEquals(android.R.drawable.arrow_up_float,
                shadowOf(toggle.getCompoundDrawables()[2]).getCreatedFromResId());

        // A second tap restores the starting state, so the toggle alternates rather than only
        // opening.
        toggle.performClick();
        assertEquals(View.GONE, image.getVisibility());
        assertEquals(viewer.getString(R.string.toggle_full_desc), toggle.getText().toString());
        assertEquals(android.R.drawable.arrow_down_float,
                shadowOf(toggle.getCompoundDrawables()[2]).getCreatedFromResId());
    }
}
