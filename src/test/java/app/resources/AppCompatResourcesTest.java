/*
 * Checks that AppCompatResources.getColorStateList resolves both a colour-state-list resource and
 * a plain colour resource, first at the runtime's own SDK level and then with
 * Build.VERSION.SDK_INT forced to 22. The shared check helper asserts the colours at each level.
 * The second pass also asserts that a repeated lookup returns the very same object, and a finally
 * block puts the real level back.
 */
package app.resources;

import android.app.Application;
import android.content.res.ColorStateList;
import android.os.Build;

import com.synerex.allarmemeteo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class AppCompatResourcesTest {

    /**
     * A negated attribute matches a state in which enabled is absent, so DISABLED selects the
     * list's disabled entry and ENABLED its enabled one.
     */
    private static final int[] DISABLED = {-android.R.attr.state_enabled};
    private static final int[] ENABLED = {android.R.attr.state_enabled};

    /** A colour-state-list XML gives its state colours; a plain colour gives one colour for every state. */
    private static ColorStateList check(Application app) {
        ColorStateList list = AppCompatResources.getColorStateList(app, R.color.abc_primary_text_material_light);
        // The 0 fallback is returned only when no entry matches, and it differs from both expected
        // values, so a missing state fails the assert instead of passing.
        assertEquals(0xde000000, list.getColorForState(ENABLED, 0));
        assertEquals(0x39000000, list.getColorForState(DISABLED, 0));

        ColorStateList plain = AppCompatResources.getColorStateList(app, R.color.colorPrimary);
        assertFalse(plain.isStateful());
        assertEquals(0xff1565c0, plain.getDefaultColor());
        return list;
    }

    @Test
    public void colorStateListFromXmlOrPlainColour() {
        Application app = RuntimeEnvironment.getApplication();
        // API 23 and up: the framework's own lookup
        check(app);

        // below API 23: inflated here (ColorStateListInflaterCompat) and cached per context, a plain colour
        // through ContextCompat
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field and is changed through reflection. The finally block
        // restores it so that later tests in the same runtime see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            ColorStateList list = check(app);
            // assertSame rather than assertEquals: the second lookup must hand back the identical
            // object from the first, which is what a per-context cache gives.
            assertSame(list, AppCompatResources.getColorStateList(app, R.color.abc_primary_text_material_light));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
