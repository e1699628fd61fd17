/*
 * Tests the server list screen after VpnManager has fetched servers from a local VpnBackend. It
 * covers tab titles, the free page's rows, tapping a free server to return it as a result, tapping
 * a VIP server as an unpaid user, and pull to refresh. page searches the view tree breadth-first
 * from the pager for the ListView whose adapter has the requested type. row finds a row's index by
 * the server title rendered at each position. The backend records every request path, which lets
 * the refresh test count fetches.
 */
package free.vpn.unblock.proxy.turbo2020.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.VpnBackend;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnTestHost;
import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.node.ServerInfo;
import co.mellevel.lib.node.ServerType;
import free.vpn.unblock.proxy.turbo2020.R;
import free.vpn.unblock.proxy.turbo2020.adapter.ServerListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServersActivityTest {
    private static VpnBackend backend;
    private VpnTestHost host;
    private ServersActivity activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new VpnBackend().start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * The app has started the library, which fetched the servers; the main screen opens the list.
     */
    @Before
    public void setUp() throws Exception {
        host = new VpnTestHost();
        // init starts the fetch, and pump waits up to 30000 ms until backup servers exist and the
        // fetcher has stopped, so the activity opens on a finished list. advance(100) then lets
        // the activity's posted work run.
        VpnManager.getInstance(host.app).init();
        host.pump(() -> !UserManager.backupServers.isEmpty() && !ServerListFetcher.isRunning(), 30000);
        activity = Robolectric.buildActivity(ServersActivity.class, new Intent(host.app, ServersActivity.class)).setup().get();
        host.advance(100);
    }

    private ListView page(ServerType type) {
        ViewPager pager = activity.findViewById(R.id.serverViewPager);
        List<View> views = new ArrayList<>();
        views.add(pager);
        // views grows while it is iterated, because each visited ViewGroup appends its children,
        // giving a breadth-first walk without recursion. The ServerListAdapter cast assumes every
        // ListView in the pager uses that adapter.
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof ListView && ((ServerListAdapter) ((ListView) view).getAdapter()).getServerType() == type) {
                return (ListView) view;
            }
            for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup) view).getChildCount(); c++) {
                views.add(((ViewGroup) view).getChildAt(c));
            }
        }
        throw new AssertionError("no page " + type);
    }

    private int row(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh with a null convertView, so the title read is what the
            // adapter renders for that position, whatever is on screen.
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.textViewServer);
            if (title.equals(name.getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void listsFetchedServersInTabsAndReturnsTappedFreeServer() {
        ViewPager pager = activity.findViewById(R.id.serverViewPager);
        assertEquals(activity.getString(R.string.vip_text_tab_faster_servers), pager.getAdapter().getPageTitle(0));
        assertEquals(activity.getString(R.string.vip_text_tab_free), pager.getAdapter().getPageTitle(1));

        ListView free = page(ServerType.FREE);
        // There are three rows, with the select-fastest entry at 0. row throws if Germany is
        // missing, so calling it without using the result is itself the check.
        assertEquals(3, free.getCount());
        assertEquals(0, row(free, activity.getString(R.string.select_fastest_server)));
        row(free, "Germany");
        int us = row(free, "United States");
        ServerInfo tapped = (ServerInfo) free.getItemAtPosition(us);
        free.performItemClick(null, us, 0);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ServerInfo chosen = (ServerInfo) shadowOf(activity).getResultIntent().getSerializableExtra("vpn_server");
        assertEquals("127.0.0.2", chosen.name);
        assertEquals(tapped, chosen);
    }

    @Test
    public void vipServerOpensSubscriptionForUnpaidUserAndUpGoesBack() {
        ListView vip = page(ServerType.VIP);
        // No paid account was saved, so a VIP row opens the subscription screen with "from" set to
        // server instead of returning a result, and the list stays open.
        vip.performItemClick(null, row(vip, "United Kingdom"), 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("server", started.getStringExtra("from"));
        assertFalse(activity.isFinishing());

        // Selecting the home menu item finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pullToRefreshRefetchesAndStopsSpinnerWhenDone() throws Exception {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        // Fetches are counted before the refresh, so the check holds however many fetches setUp
        // made.
        int fetches = backend.received("/v2/query/servers_list_turbo/").size();
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // invoked directly, in place of a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertTrue(refresh.isRefreshing());

        // Exactly one more request to the server list path is expected, and the free page still
        // shows three rows afterwards.
        host.pump(() -> !refresh.isRefreshing(), 30000);
        assertEquals(fetches + 1, backend.received("/v2/query/servers_list_turbo/").size());
        assertEquals(3, page(ServerType.FREE).getCount());
    }
}
