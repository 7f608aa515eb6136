package com.dallavan.filemanager.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.dallavan.filemanager.util.Preferences;
import com.hd.app.filemanager.modevelop.R;

import java.util.Locale;

/**
 * Applies the saved language, then makes sure the storage permissions are granted before the
 * screen is built in {@link #onReady()}.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final int REQUEST_STORAGE = 1;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Called once, when the storage permissions are granted.
     */
    public abstract void onReady();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyLanguage();
        if (hasPermissions()) {
            onReady();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_STORAGE);
        }
    }

    /**
     * The language dialog saves a code under "LANGUAGE"; it takes effect here, at the next start.
     */
    private void applyLanguage() {
        String code = Preferences.getInstance().getString("LANGUAGE", null);
        if (code == null) return;
        Locale locale = new Locale(code);
        Locale.setDefault(locale);
        Configuration configuration = getResources().getConfiguration();
        configuration.locale = locale;
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    private boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE) return;
        if (hasPermissions()) {
            onReady();
        } else {
            // Without storage there is nothing to show, so the app says why and closes.
            Toast.makeText(this, getString(R.string.permission_needed), Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
