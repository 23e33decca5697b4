/*
 * Copies the animator-duration scale picked in a spinner into the activity's animatorScale field.
 * Nothing reaches system settings until the values are saved.
 */
package app.settings;

import android.view.View;
import android.widget.AdapterView;

import com.dramerix.anmscl.MainActivity;

public class AnimatorScaleSelectedListener implements AdapterView.OnItemSelectedListener {

    private final MainActivity activity;

    public AnimatorScaleSelectedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The adapter must hold Float items, because any other type throws ClassCastException
        // here.
        activity.animatorScale = (Float) parent.getItemAtPosition(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
