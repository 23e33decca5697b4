/*
 * Shows three spinners for the transition, window and animator scales and selects in each the
 * value currently stored in the global settings; selection, save and reset are handled by listener
 * objects built with this activity. When the app lacks WRITE_SECURE_SETTINGS, onCreate first makes
 * sure the cached files can be loaded, copying two assets into the files directory if needed, then
 * starts ShellActivity and finishes this task instead of showing the scales. With the permission,
 * the spinners are refreshed from the settings on create and on every resume.
 */
package com.dramerix.anmscl;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.settings.cache.ResourceCache;
import app.settings.AnimatorScaleSelectedListener;
import app.settings.FileUtils;
import app.settings.RestoreDefaultsClickListener;
import app.settings.SaveValuesClickListener;
import app.settings.TransitionScaleSelectedListener;
import app.settings.WindowScaleSelectedListener;

import java.io.File;

public class MainActivity extends Activity {

    public Spinner transitionSpinner, windowSpinner, animatorSpinner;

    public ArrayAdapter<Float> transitionAdapter, windowAdapter, animatorAdapter;

    public Float transitionScale, windowScale, animatorScale;

    public Float defaultScale = 1.0f;

    public ResourceCache adbKeyPair;

    public static Context appContext;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Static and set only while null, so the first activity's application context is kept for
        // later instances.
        if (appContext == null) appContext = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The transition and window spinners share this one adapter instance and so the same list;
        // the animator list differs and holds finer steps below 0.5.
        transitionAdapter = windowAdapter = new ArrayAdapter<>(this, R.layout.spinner_item,
                new Float[] { 0.0f, 0.5f, 1.0f, 1.5f, 2.0f, 5.0f, 10.0f });
        animatorAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, new Float[] {
                0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 1.0f, 2.0f, 5.0f});

        transitionSpinner = findViewById(R.id.tas);
        transitionSpinner.setAdapter(transitionAdapter);
        windowSpinner = findViewById(R.id.was);
        windowSpinner.setAdapter(windowAdapter);
        animatorSpinner = findViewById(R.id.aas);
        animatorSpinner.setAdapter(animatorAdapter);

        transitionSpinner.setOnItemSelectedListener(new TransitionScaleSelectedListener(this));
        windowSpinner.setOnItemSelectedListener(new WindowScaleSelectedListener(this));
        animatorSpinner.setOnItemSelectedListener(new AnimatorScaleSelectedListener(this));
        findViewById(R.id.saveVals).setOnClickListener(new SaveValuesClickListener(this));
        findViewById(R.id.resetVals).setOnClickListener(new RestoreDefaultsClickListener(this));

        // Without WRITE_SECURE_SETTINGS, make sure the stored files exist and hand over to ShellActivity
        if (checkPermission(Manifest.permission.WRITE_SECURE_SETTINGS, Process.myPid(),
                Process.myUid()) != PackageManager.PERMISSION_GRANTED) {

            // A null result means the cache could not be loaded; the two assets are copied into
            // the files directory and the load is tried once more.
            adbKeyPair = FileUtils.loadCache(getFilesDir());
            if (adbKeyPair == null) {
                File filesDir = getFilesDir();
                FileUtils.copyAsset(this, new File(filesDir, "WPR"), "WPR");
                FileUtils.copyAsset(this, new File(filesDir, "WPB"), "WPB");
                adbKeyPair = FileUtils.loadCache(filesDir);
            }
            startActivity(new Intent(this, ShellActivity.class));
            // finishAffinity closes this activity and the others of its affinity in the task, so
            // only the newly started ShellActivity stays.
            finishAffinity();
        } else refreshScales();
    }

    /**
     * Any exception, such as a setting that was never written, yields 0.0f, a value present in
     * both lists.
     */
    public final Float getSettingFloat(String key) {
        try {
            return Settings.Global.getFloat(getContentResolver(), key);
        } catch (Exception ignored) {
            return 0.0f;
        }
    }

    public final void refreshScales() {
        transitionScale = getSettingFloat(Settings.Global.TRANSITION_ANIMATION_SCALE);
        windowScale = getSettingFloat(Settings.Global.WINDOW_ANIMATION_SCALE);
        animatorScale = getSettingFloat(Settings.Global.ANIMATOR_DURATION_SCALE);

        // getPosition needs an exact Float.equals match: 1.0 is index 2 here and index 6 in the
        // animator list, while a value absent from a list gives -1.
        transitionSpinner.setSelection(transitionAdapter.getPosition(transitionScale));
        windowSpinner.setSelection(windowAdapter.getPosition(windowScale));
        animatorSpinner.setSelection(animatorAdapter.getPosition(animatorScale));
    }

    @Override
    public void onPause() {
        // Leaving the screen finishes the whole task, so the app is not kept in the background.
        finishAffinity();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Re-reading on every resume picks up scale changes made while the activity was away.
        refreshScales();
        super.onResume();
    }
}
