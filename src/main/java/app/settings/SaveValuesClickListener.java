/*
 * Writes the activity's three scale fields into Settings.Global. Each putFloat needs
 * WRITE_SECURE_SETTINGS, which the app obtains through the ADB grant command.
 */
package app.settings;

import android.content.ContentResolver;
import android.provider.Settings;
import android.view.View;

import com.dramerix.anmscl.MainActivity;

public class SaveValuesClickListener implements View.OnClickListener {

    private final MainActivity activity;

    public SaveValuesClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ContentResolver resolver = activity.getContentResolver();
        // The keys are written one at a time, so a failure on a later key leaves the earlier ones
        // already changed.
        Settings.Global.putFloat(resolver, Settings.Global.TRANSITION_ANIMATION_SCALE,
                activity.transitionScale);
        Settings.Global.putFloat(resolver, Settings.Global.WINDOW_ANIMATION_SCALE,
                activity.windowScale);
        Settings.Global.putFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE,
                activity.animatorScale);
    }
}
