package app.dimens;

import com.synerex.allarmemeteo.R;

/**
 * Simple ID repository for dimen ressources.
 *
 */
public abstract class DimenIds {

    /**
     * Gives dimension resource ids as plain constants.
     */
    public static final int paddingSmall = R.dimen.padding_small;
    public static final int paddingLarge = R.dimen.padding_large;
}
