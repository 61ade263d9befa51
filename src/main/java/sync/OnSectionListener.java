package sync;

/**
 * Told by DataSyncManager when a sync of a section has ended. Both methods do nothing by default,
 * so a listener overrides only the ones it needs.
 */
public interface OnSectionListener {

    /**
     * Called on the main thread when the sync of the given section has ended, whatever its result.
     */
    default void onSectionChanged(int section) {
    }

    default void onPageSelected(int page) {
    }
}
