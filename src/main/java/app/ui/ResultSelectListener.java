/*
 * Moves the map to the geocoder match the user tapped in GeocodeTask's result list.
 */
package app.ui;

import android.content.DialogInterface;
import android.location.Address;

class ResultSelectListener implements DialogInterface.OnClickListener {

    final GeocodeTask task;

    ResultSelectListener(GeocodeTask task){
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

        // which indexes results in the same order as the displayed addresses.
        task.owner.moveToAddress((Address)task.results.get(which));

    }
}
