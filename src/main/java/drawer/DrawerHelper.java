package drawer;

import com.synerex.allarmemeteo.MainActivity;

/**
 * Drawer helpers shared by MainActivity and the screens under it.
 */
public abstract class DrawerHelper {

    /**
     * Told which tab of a tabbed screen is shown.
     */
    public interface DrawerListener {
        void onTabSelected(int position);
    }

    /**
     * Redraws the activity's options menu; called when the drawer opens or closes.
     */
    public static void refresh(MainActivity activity) {
        activity.invalidateOptionsMenu();
    }
}
