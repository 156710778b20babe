/*
 * Launches the app once through Phone and checks what MainActivity sets up: the bridge with the
 * Ears and PhoneCalendar plugins, the app name from the config, the page loaded from the app URL
 * and served from a public folder, the launcher label, icon and theme, and a plugin call that
 * makes the round trip.
 */
package com.drabevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchBuildsTheBridgeWithBothPluginsAndThePage() throws Exception {
        Phone phone = new Phone().launch();
        Bridge bridge = phone.app.getBridge();
        assertEquals(EarsPlugin.class, bridge.getPlugin("Ears").getInstance().getClass());
        assertEquals(PhoneCalendarPlugin.class, bridge.getPlugin("PhoneCalendar").getInstance().getClass());
        assertEquals("Top Six", bridge.getConfig().getString("appName"));
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertTrue(bridge.getLocalServer().getBasePath().endsWith("public"));

        ActivityInfo info = phone.app.getPackageManager().getActivityInfo(phone.app.getComponentName(), 0);
        assertEquals("Top Six", phone.app.getString(info.labelRes));
        assertEquals(R.mipmap.ic_launcher, info.applicationInfo.icon);
        assertEquals(R.style.AppTheme_NoActionBarLaunch, info.theme);

        // With no calendar permission granted at launch, checkAccess answers granted false; the
        // reply is the first message and its data is the result.
        assertEquals("{\"granted\":false}", phone.run("{\"pluginId\": \"PhoneCalendar\", \"methodName\": \"checkAccess\"}")
            .get(0).getJSONObject("data").toString());
    }
}
