/*
 * Launcher activity that, once base Activity setup finishes in onCreate, passes itself to
 * UpdateControlHelpers.CheckUpdate.
 */
package com.elnedor.okulaile;

import android.app.Activity;
import android.os.Bundle;

import com.elnedor.okulaile.Helpers.UpdateControlHelpers;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateControlHelpers.CheckUpdate(this);
    }
}
