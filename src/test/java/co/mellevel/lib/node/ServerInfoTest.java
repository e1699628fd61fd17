/*
 * Pins the ordering and grouping rules of ServerInfo. Natural sort order goes by delay, with
 * non-positive delays last, and compareScore puts a higher scoreRecord ahead of a lower delay.
 * getDelayLevel maps delays onto five levels, and the last test covers isSimilar and equals. The
 * server helper fixes country US and area Dallas, so only name and delay differ unless a test
 * changes them.
 */
package co.mellevel.lib.node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerInfoTest {

    private static ServerInfo server(String name, int delay) {
        ServerInfo server = new ServerInfo("US");
        server.name = name;
        server.area = "Dallas";
        server.delay = delay;
        return server;
    }

    @Test
    public void fastestReachableServerSortsFirstAndUnreachableLast() {
        List<ServerInfo> servers = new ArrayList<>(Arrays.asList(server("a", 0), server("b", 300), server("c", -1), server("d", 80)));
        // The sorted order is d (80), then b (300), then a (0) and c (-1) in either order, since
        // zero and negative delays both sort as unreachable.
        Collections.sort(servers);

        assertEquals("d", servers.get(0).name);
        assertEquals("b", servers.get(1).name);
        assertTrue(servers.get(2).delay <= 0 && servers.get(3).delay <= 0);
    }

    @Test
    public void higherScoreWinsBeforeDelay() {
        ServerInfo slowScored = server("a", 900);
        slowScored.scoreRecord = 5;
        // a has delay 900 but scoreRecord 5 and still comes before b at 50 with the default score.
        // Between b and c, whose scores are equal, the lower delay, 50, comes first.
        assertTrue(slowScored.compareScore(server("b", 50)) < 0);
        assertTrue(server("b", 50).compareScore(server("c", 60)) < 0);
    }

    @Test
    public void delayLevelStaysWithinTheFiveSignals() {
        // A delay of 50 maps to level 0, 500 to level 2 and 5000 to the last level, 4. A delay of
        // 0, which means unreachable, also maps to 4.
        assertEquals(0, server("a", 50).getDelayLevel());
        assertEquals(2, server("a", 500).getDelayLevel());
        assertEquals(4, server("a", 5000).getDelayLevel());
        assertEquals(4, server("a", 0).getDelayLevel());
    }

    @Test
    public void similarMeansTheSameCountryAreaAndTier() {
        ServerInfo vip = server("b", 10);
        vip.type = ServerType.VIP;
        ServerInfo otherCity = server("c", 10);
        otherCity.area = "Miami";

        // isSimilar holds across different names and delays, but fails when either the type or the
        // area differs.
        assertTrue(server("a", 10).isSimilar(server("b", 20)));
        assertFalse(server("a", 10).isSimilar(vip));
        assertFalse(server("a", 10).isSimilar(otherCity));
        // equals ignores delay: two servers that differ only in delay compare equal.
        assertTrue(server("a", 10).equals(server("a", 99)));
    }
}
