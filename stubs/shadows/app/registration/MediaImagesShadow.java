// Robolectric shadow of MediaStore.Images.Media, a stand-in for a part of the host: it decodes the
// picture a user picks instead of the runner's blank bitmap (see the class comment below).
package app.registration;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Robolectric answers MediaStore.Images.Media.getBitmap with a blank 100x100 bitmap whatever the
 * image; this shadow decodes the image the resolver opens, so the picture a user picks keeps its
 * size and content. Use with @Config(shadows = MediaImagesShadow.class).
 */
@Implements(MediaStore.Images.Media.class)
public class MediaImagesShadow {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        if (in == null)
            throw new FileNotFoundException(uri.toString());
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
}
