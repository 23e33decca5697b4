/*
 * Resets all three scales to the activity's default, writes them to system settings through
 * SaveValuesClickListener, then refreshes the screen.
 */
package app.settings;

import android.view.View;

import com.dramerix.anmscl.MainActivity;

public class RestoreDefaultsClickListener implements View.OnClickListener {

    private final MainActivity activity;

    public RestoreDefaultsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.transitionScale = activity.windowScale = activity.animatorScale =
                activity.defaultScale;
        new SaveValuesClickListener(activity).onClick(view);
        // This runs after the save, so the spinners show the values just written.
        activity.refreshScales();
    }
}
