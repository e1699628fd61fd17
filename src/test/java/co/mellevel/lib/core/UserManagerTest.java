/*
 * Checks that UserManager stores an account on disk without its token in plain text and reads it
 * back, and that an account's subscription flags follow its expiry and product. Each test gets a
 * fresh VpnTestHost from setUp, whose app context locates the cache file. The account helper
 * builds the same account every time apart from expiry and product, stamped with the current time
 * as its request time.
 */
package co.mellevel.lib.core;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import co.mellevel.lib.VpnTestHost;
import co.mellevel.lib.node.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    private VpnTestHost host;

    @Before
    public void setUp() throws Exception {
        host = new VpnTestHost();
    }

    /**
     * Every account built here shares the token, user id and activation values that the save test
     * reads back. requestTime is set to now, so a test that needs a request time past expiry must
     * overwrite it afterwards.
     */
    static Account account(long expireTime, String productId) {
        Account account = new Account();
        account.token = "token-1";
        account.activatedAt = "2026-01-01";
        account.userId = 42;
        account.productId = productId;
        account.expireTime = expireTime;
        account.autoRenewing = true;
        account.requestTime = System.currentTimeMillis();
        return account;
    }

    @Test
    public void accountIsSavedEncryptedAndLoadedBack() throws Exception {
        Account saved = account(System.currentTimeMillis() + 86400000L, "vip_monthly");
        UserManager.saveUser(host.app, saved);

        // The file is decoded as ISO-8859-1 so that each byte maps to exactly one char. Finding no
        // "token-1" in it means the token was not written in plain text.
        String stored = new String(Files.readAllBytes(new File(VpnHelper.cachePath(host.app, "user_new.dat")).toPath()), "ISO-8859-1");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("token-1"));
        Account loaded = UserManager.loadUser(host.app);
        assertEquals("token-1", loaded.token);
        assertEquals(42, loaded.userId);
        assertEquals("vip_monthly", loaded.productId);
        assertEquals(saved.expireTime, loaded.expireTime);
        assertEquals(saved.requestTime, loaded.requestTime);
        assertTrue(loaded.autoRenewing);
        // The static checks take no account argument, so the test expects saving or loading to
        // make this account UserManager's current one.
        assertTrue(UserManager.isUnlimited());
        assertTrue(UserManager.isVip());
    }

    @Test
    public void missingAccountLoadsAsNone() {
        // setUp's fresh host has no saved file, and the test expects null here rather than an
        // empty account.
        assertNull(UserManager.loadUser(host.app));
    }

    @Test
    public void subscriptionRunsOnlyUntilItsExpiry() {
        long now = System.currentTimeMillis();
        assertTrue(account(now + 60000, "vip_monthly").isUnlimited());
        assertFalse(account(now - 60000, "vip_monthly").isUnlimited());
        assertFalse(account(0, "").isUnlimited());
        // Expiry is still a minute ahead of the real clock, yet the expected false shows that
        // expiry is compared with the account's requestTime. Here requestTime is two minutes after
        // now, one minute past expiry.
        Account clockAhead = account(now + 60000, "vip_monthly");
        clockAhead.requestTime = now + 120000;
        assertFalse(clockAhead.isUnlimited());

        // A remove_ads_managed product counts as VIP even with zero expiry, but it is not
        // unlimited. An expired vip_monthly is neither.
        assertTrue(account(0, "remove_ads_managed").isVip());
        assertFalse(account(0, "remove_ads_managed").isUnlimited());
        assertFalse(account(now - 60000, "vip_monthly").isVip());
    }
}
