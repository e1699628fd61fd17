/*
 * A Robolectric test of AppUtils.getChannelConfig reads an injected static config: a section's
 * entry named after the app's channel is used if present, otherwise its google_play entry.
 * restoreConfig rebuilds the real config after each test so the injected one does not leak.
 */
package free.vpn.unblock.proxy.turbo2020.d;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.mellevel.lib.VpnTestHost;
import co.mellevel.lib.stat.config.ConfigFetcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    @After
    public void restoreConfig() throws Exception {
        VpnTestHost.setStatic(ConfigFetcher.class, "config", null);
        ConfigFetcher.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void channelConfigIsTheEntryNamedAfterTheChannelElseGooglePlay() throws Exception {
        // The manifest's channel is DEFAULT.
        VpnTestHost.setStatic(ConfigFetcher.class, "config", new JSONObject("{\"app_config\": {\"default\": {\"4_star_rate\": false},"
                + " \"google_play\": {\"4_star_rate\": true}}, \"other_config\": {\"google_play\": {\"4_star_rate\": true}}}"));
        // app_config has a "default" entry set to false, so the lower-case channel name is chosen
        // over google_play's true.
        assertFalse(AppUtils.getChannelConfig(RuntimeEnvironment.getApplication(), "app_config").optBoolean("4_star_rate"));
        // other_config has only google_play, and optBoolean gives false for a missing key, so true
        // here proves the fallback was taken.
        assertTrue(AppUtils.getChannelConfig(RuntimeEnvironment.getApplication(), "other_config").optBoolean("4_star_rate"));
    }
}
