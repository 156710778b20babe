/*
 * Registers both native plugins before the bridge starts in `super.onCreate`.
 */
package com.drabevel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(EarsPlugin.class);
        registerPlugin(PhoneCalendarPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
