/*
 * Chooses the saveLayerAlpha overload by API level: above Lollipop it uses the five-argument form,
 * otherwise the form with ALL_SAVE_FLAG. Either way it returns the save count for restoreToCount.
 */
package app.graphics;

import android.graphics.Canvas;
import android.os.Build;

public abstract class CanvasCompat {

    /**
     * Helper for {@link Canvas#saveLayerAlpha}.
     */
    @SuppressWarnings({"deprecation", "unused"})
    public static int saveLayerAlphaCompat(Canvas canvas, float left, float top, float right, float bottom, int alpha) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
        } else {
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha, Canvas.ALL_SAVE_FLAG);
        }
    }
}
