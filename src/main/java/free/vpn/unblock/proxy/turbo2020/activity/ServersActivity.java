/*
 * Shows the VPN servers in swipeable tabs, one list per server type: an optional custom tab, then
 * VIP, then free. It hands the chosen server, or only a server type, back to the caller through
 * setResult. StepReceiver listens for step broadcasts. When the fetch or ping stage ends, it stops
 * the spinner and either rebuilds the pages, if the custom tab appeared or vanished, or refreshes
 * each adapter kept in serverAdapters. Pull-to-refresh, the menu item and the empty-view button
 * all call refreshServers. If a fetch is already running, refreshServers sets refreshPending, and
 * that makes the receiver skip one STEP_FINISH before the spinner stops.
 */
package free.vpn.unblock.proxy.turbo2020.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.core.ActionNames;
import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.core.VpnHelper;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.net.VpnStep;
import co.mellevel.lib.node.ServerInfo;
import co.mellevel.lib.node.ServerType;
import co.mellevel.lib.stat.StatLogger;

import free.vpn.unblock.proxy.turbo2020.R;
import free.vpn.unblock.proxy.turbo2020.adapter.ServerListAdapter;
import free.vpn.unblock.proxy.turbo2020.billing.BillingAgent;
import free.vpn.unblock.proxy.turbo2020.billing.BillingHelper;
import free.vpn.unblock.proxy.turbo2020.d.AppUtils;
import free.vpn.unblock.proxy.turbo2020.d.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ServersActivity extends BaseActivity {
    private Context context;
    private StepReceiver receiver;

    /**
     * Snapshot of UserManager.isUnlimited() taken in onCreate. The receiver compares it with the
     * current value to spot a subscription change and updates it then. ServerClickListener uses it
     * to decide whether a premium server opens the subscription screen.
     */
    private boolean isSubscribed;
    private VpnManager vpnManager;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SwipeRefreshLayout refreshLayout;

    private ServerPagerAdapter pagerAdapter;
    /**
     * Holds one adapter per ServerType. bindServerList replaces the entry of the same type instead
     * of adding a second one, so the receiver refreshes each type only once, even after pages are
     * re-created.
     */
    private List<ServerListAdapter> serverAdapters = new ArrayList<>();
    /**
     * Whether the custom tab was present when the tabs were last laid out. The receiver compares
     * it with the current value to choose between rebuilding pages and refreshing lists.
     * setupViews sets it only on phones, so on tablets it starts false.
     */
    private boolean hasCustomServers = false;
    /**
     * Set when a refresh is asked for while a fetch is already running. shouldRefresh consumes it
     * by ignoring one STEP_FINISH.
     */
    private boolean refreshPending = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        vpnManager = VpnManager.getInstance(context);
        isSubscribed = UserManager.isUnlimited();

        setContentView(R.layout.activaty_servers);
        setupViews();


        // The receiver is registered before the running-fetch check below, so that a step
        // broadcast can turn off a spinner that the check turns on. It is unregistered in
        // onDestroy.
        receiver = new StepReceiver();
        IntentFilter filter = new IntentFilter(ActionNames.getStepAction(context));
        registerReceiver(receiver, filter);

        // On opening the screen during a fetch, the spinner is shown when the current step is at
        // or before server filtering, or is the ping step of the preferred protocol ("ov" or
        // "ipsec"). These are the steps shouldRefresh does not yet treat as finished.
        if (ServerListFetcher.isRunning()) {
            // refresh servers is running
            VpnStep currentStep = ServerListFetcher.getCurrentStep();
            if (currentStep.code <= VpnStep.STEP_FILTER_SERVER_SUCCESS.code) {
                // fetching the servers is running
                refreshLayout.setRefreshing(true);
            } else if (TextUtils.equals(vpnManager.getPreferredProtocol(), "ov")) {
                if (currentStep.code == VpnStep.STEP_PING_SERVER.code) {
                    refreshLayout.setRefreshing(true);
                }
            } else if (TextUtils.equals(vpnManager.getPreferredProtocol(), "ipsec")) {
                if (currentStep.code == VpnStep.STEP_PING_SERVER_IPSEC.code) {
                    refreshLayout.setRefreshing(true);
                }
            }
        }
    }

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = findViewById(R.id.serverViewPager);

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshServers();
            }
        });

        // The adapter is set before setupWithViewPager, so the tabs are built from its page count
        // and getPageTitle.
        pagerAdapter = new ServerPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.tabLayout);
        // Tablets always use fixed tabs. Phones switch to scrollable tabs only when a custom title
        // adds a third page.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            hasCustomServers = !TextUtils.isEmpty(VpnHelper.getCustomServerTab(context));
            if (hasCustomServers) {
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            } else {
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
            }
        }
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    @SuppressLint("InflateParams")
    private void bindServerList(ListView serverList, ServerType type) {
        ServerListAdapter adapter = new ServerListAdapter(context, type);
        serverList.setAdapter(adapter);
        serverList.setOnItemClickListener(new ServerClickListener(adapter));

        boolean newCreated = true;
        for (int i = 0; i < serverAdapters.size(); i++) {
            if (serverAdapters.get(i).getServerType() == type) {
                serverAdapters.set(i, adapter);
                newCreated = false;
                break;
            }
        }
        if (newCreated) {
            serverAdapters.add(adapter);
        }
    }

    private void refreshServers() {
        // If a fetch is already running, the fetcher is asked to restart, and refreshPending makes
        // shouldRefresh ignore the next STEP_FINISH. The spinner is turned on here because
        // shouldRefresh returns false whenever it is off, so without it the end of the fetch would
        // never update the lists.
        refreshPending = ServerListFetcher.isRunning();
        if (refreshPending) {
            ServerListFetcher.setForceRestart(true);
        }
        refreshLayout.setRefreshing(true);

        vpnManager.fetchServers(true);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (pagerAdapter != null) {
                pagerAdapter.trackPageShown(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // While a refresh is running, the enabled state is left alone. Otherwise a horizontal
            // drag disables swipe-to-refresh, so the vertical refresh gesture cannot start
            // mid-swipe. Any other scroll state turns it back on.
            if (!refreshLayout.isRefreshing()) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    if (refreshLayout.isEnabled()) {
                        refreshLayout.setEnabled(false);
                    }
                } else {
                    if (!refreshLayout.isEnabled()) {
                        refreshLayout.setEnabled(true);
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Clears the force-restart request that refreshServers may have set, before the receiver
        // is unregistered and the screen goes away.
        ServerListFetcher.setForceRestart(false);
        viewPager.removeOnPageChangeListener(pageChangeListener);
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Builds one page per entry of pageTypes. It is also the click listener for the empty view's
     * refresh area and for the try-VIP button, and onClick tells them apart by view id.
     */
    private class ServerPagerAdapter extends PagerAdapter implements View.OnClickListener {
        private List<ServerType> pageTypes = new ArrayList<>();
        private CharSequence customTitle;
        /**
         * Reflects only the most recently instantiated VIP or custom page. Each such page sets it
         * to true or false, so when both pages exist, the one built last decides whether page
         * views are logged.
         */
        private boolean tryVipShown = false;

        ServerPagerAdapter() {
            loadPageTypes();
        }

        /**
         * The list order is the tab order: custom (only when its title is non-empty), then VIP,
         * then free. The list is cleared first because the receiver calls this again when the
         * custom tab appears or disappears.
         */
        private void loadPageTypes() {
            customTitle = VpnHelper.getCustomServerTab(context);

            pageTypes.clear();
            if (!TextUtils.isEmpty(customTitle)) {
                pageTypes.add(ServerType.CUSTOM);
            }
            pageTypes.add(ServerType.VIP);
            pageTypes.add(ServerType.FREE);
        }

        private void trackPageShown(int position) {
            // The position is range-checked because pageTypes can shrink from three entries to two
            // when it is reloaded.
            if (tryVipShown && position >= 0 && position < pageTypes.size()) {
                ServerType type = pageTypes.get(position);
                if (type == ServerType.VIP) {
                    AppUtils.logSimpleEvent(context, "vip_server_show");
                } else if (type == ServerType.CUSTOM) {
                    AppUtils.logSimpleEvent(context, "vip_server_festival_show");
                }
            }
        }

        @Override
        public int getCount() {
            return pageTypes.size();
        }

        @NonNull
        @Override
        @SuppressLint("InflateParams")
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page is a FrameLayout holding the empty view under the list. setEmptyView makes
            // the list show that view, whose refresh area calls onClick, whenever the adapter has
            // no items.
            @SuppressLint("InflateParams")
            ViewGroup serverParent = new FrameLayout(context);
            ListView serverList = new ListView(context);
            serverList.setDividerHeight(0);

            @SuppressLint("InflateParams")
            View emptyView = getLayoutInflater().inflate(R.layout.layout_server_empty, null);
            emptyView.findViewById(R.id.layoutRefresh).setOnClickListener(this);
            serverParent.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The list is added after the empty view, so it sits on top of it in the frame.
            serverParent.addView(serverList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            serverList.setEmptyView(emptyView);

            container.addView(serverParent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            ServerType type = pageTypes.get(position);
            switch (type) {
                case FREE:
                    // free server
                    bindServerList(serverList, type);
                    break;
                case VIP:
                case CUSTOM:
                    // vip server
                    if (!UserManager.isVip() && BillingHelper.isFreeTrialAvailable(context)) {
                        @SuppressLint("InflateParams")
                        View tryVipView = getLayoutInflater().inflate(R.layout.layout_try_vip_free, null);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.BOTTOM;
                        View btnTry = tryVipView.findViewById(R.id.tryVipFreeBtn);
                        btnTry.setTag(type);
                        btnTry.setOnClickListener(this);
                        serverParent.addView(tryVipView, params);
                        tryVipShown = true;
                    } else {
                        tryVipShown = false;
                    }
                    bindServerList(serverList, type);
                    break;
                default:
                    break;
            }

            serverList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Swipe-to-refresh is enabled only when the first visible item is at position
                    // 0 with its top at 0, so pulling down inside a scrolled list scrolls it
                    // instead of refreshing. An empty list has no child 0, and then the current
                    // state is kept.
                    if (view.getChildAt(0) != null && !refreshLayout.isRefreshing()) {
                        boolean isOnTop = view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() == 0;
                        if (refreshLayout.isEnabled() != isOnTop) {
                            refreshLayout.setEnabled(isOnTop);
                        }
                    }
                }
            });
            return serverParent;
        }
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The page is removed only if it is still a child of the container; otherwise nothing
            // happens.
            if (object instanceof View) {
                View view = (View) object;
                if (container.indexOfChild(view) != -1) {
                    container.removeView(view);
                }
            }
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the pager destroy and re-create every page on
            // notifyDataSetChanged. The receiver relies on this to apply a new page list, and each
            // re-created page rebinds its adapter through bindServerList.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // The custom tab uses the title read in loadPageTypes. Any type not listed gets a null
            // title.
            ServerType type = pageTypes.get(position);
            switch (type) {
                case FREE:
                    return getString(R.string.vip_text_tab_free);
                case VIP:
                    return getString(R.string.vip_text_tab_faster_servers);
                case CUSTOM:
                    return customTitle;
            }
            return null;
        }

        @Override
        public void onClick(View v) {
            // The try button's tag picks the purchase source and the logged event. The same trial
            // subscription purchase starts either way, even when the tag is not a ServerType.
            int id = v.getId();
            if (id == R.id.layoutRefresh) {
                refreshServers();

            } else if (id == R.id.tryVipFreeBtn) {
                BillingAgent agent = BillingAgent.getInstance(ServersActivity.this);
                Object tag = v.getTag();
                if (tag instanceof ServerType) {
                    if (tag == ServerType.VIP) {
                        agent.setSource("server_try");
                        AppUtils.logSimpleEvent(context, "vip_server_try_click");
                    } else if (tag == ServerType.CUSTOM) {
                        agent.setSource("festival_try");
                        AppUtils.logSimpleEvent(context, "vip_server_festival_try_click");
                    }
                }
                agent.startPurchase("sub_1_month_trial", "subs");
            }
        }
    }

    private class ServerClickListener implements AdapterView.OnItemClickListener {
        /**
         * Bound to one page's adapter, so the tapped position is looked up in the list that was
         * actually tapped.
         */
        private ServerListAdapter adapter;
        ServerClickListener(ServerListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tap is resolved in order. A premium server for a user who is not subscribed
            // opens the subscription screen. The weight-2 entry returns only a server type. A
            // negative delay shows a hint. A tap on a server similar to the running one may do
            // nothing. Any other case returns a server in the "vpn_server" extra and finishes.
            ServerInfo info = (ServerInfo) adapter.getItem(position);
            if (info.premium && !isSubscribed) {
                Intent intent = new Intent(context, SubscriptionActivity.class);
                if (info.type == ServerType.VIP) {
                    AppUtils.logSimpleEvent(context, "vip_server_click");
                    intent.putExtra("from", "server");
                } else if (info.type == ServerType.CUSTOM) {
                    AppUtils.logSimpleEvent(context, "vip_server_festival_click");
                    intent.putExtra("from", "festival");
                }
                startActivity(intent);
                return;
            }

            if (info.weight == 2) {
                StatLogger.logEvent(context, "stat_1_1_6_select_a_server", "auto");
                Intent home = new Intent();
                // automatic selection by server type
                home.putExtra("reset_current_server", vpnManager.getServerType() != info.type);
                vpnManager.setFallbackEnabled(true);
                vpnManager.setServerType(info.type);
                setResult(Activity.RESULT_OK, home);
                ServersActivity.this.finish();
            } else {
                if (!TextUtils.isEmpty(info.country)) {
                    StatLogger.logEvent(context, "stat_1_1_6_select_a_server", info.country);
                }

                // A negative delay means the server was not reachable, so the screen stays open
                // with a hint to refresh.
                if (info.delay < 0) {
                    // no connection
                    ToastUtil.showToast(ServersActivity.this, R.string.network_notify_refresh);
                    return;
                }

                ServerInfo current = vpnManager.getCurrentServer();
                // An entry with an empty name does nothing: no result is set and the screen stays
                // open.
                if (!TextUtils.isEmpty(info.name)) {
                    // With the service running on a similar server and fallback off, the tap is
                    // ignored. The exception is a server passing the isNetflix check whose area
                    // differs from the stored remote host; that tap falls through and returns a
                    // server.
                    if (vpnManager.isServiceRunning() && current != null && info.isSimilar(current) && !vpnManager.isFallbackEnabled()) {
                        if (info.isNetflix() && !TextUtils.equals(info.area, vpnManager.getRemoteHost())) {
                        } else {
                            return;
                        }
                    }
                    // Choosing a specific server turns fallback off, the opposite of the weight-2
                    // entry.
                    vpnManager.setFallbackEnabled(false);

                    Intent home = new Intent();
                    // While connected to a similar server, getNextServer(current) may return a
                    // different one. If it does, that server is returned in place of the tapped
                    // one.
                    if (vpnManager.isServiceRunning() && current != null && info.isSimilar(current)) {
                        ServerInfo difServer = vpnManager.getNextServer(current);
                        if (difServer != null) {
                            if (difServer.isNetflix()) {
                                // The remote host follows the returned server: its area when the
                                // check passes, otherwise null. The same rule applies to the
                                // tapped server below.
                                vpnManager.setRemoteHost(difServer.area);
                            } else {
                                vpnManager.setRemoteHost(null);
                            }
                            home.putExtra("vpn_server", difServer);
                            setResult(Activity.RESULT_OK, home);
                            ServersActivity.this.finish();
                            // auto changed to another server
                            return;
                        }
                    }

                    if (info.isNetflix()) {
                        vpnManager.setRemoteHost(info.area);
                    } else {
                        vpnManager.setRemoteHost(null);
                    }
                    // Only a delay of exactly 10000 routes the tapped server through
                    // getNextServer.
                    home.putExtra("vpn_server", info.delay == 10000 ? vpnManager.getNextServer(info) : info);
                    setResult(Activity.RESULT_OK, home);
                    ServersActivity.this.finish();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh_server, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            // The menu item is ignored while the spinner is already showing, so a second fetch is
            // not started from it.
            if (!refreshLayout.isRefreshing()) {
                refreshServers();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Reacts to step broadcasts from the server fetch. A user-info step may start a new fetch. The
     * end of a fetch or ping stops the spinner and updates the pages or lists.
     */
    private class StepReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            VpnStep step = (VpnStep) intent.getSerializableExtra("step");
            // If the subscription changed, the stored server type is reset before fetching again.
            // It becomes FREE when unlimited status was lost and UNIFIED when it was gained. The
            // spinner is turned on so that the end of the new fetch passes shouldRefresh.
            if (step == VpnStep.STEP_REFRESH_USER_INFO) {
                boolean isSub = UserManager.isUnlimited();
                if (isSubscribed != isSub) {
                    if (isSubscribed) {
                        vpnManager.setServerType(ServerType.FREE);
                    } else {
                        vpnManager.setServerType(ServerType.UNIFIED);
                    }
                    isSubscribed = isSub;
                    // Fetch server list
                    refreshLayout.setRefreshing(true);
                    vpnManager.fetchServers(true);
                }
            } else if (shouldRefresh(step)) {
                refreshLayout.setRefreshing(false);

                boolean hasCustom = !TextUtils.isEmpty(VpnHelper.getCustomServerTab(context));
                // Example: the custom title goes from empty to non-empty, so the pages change from
                // VIP and free to custom, VIP and free. The tab mode is updated, and the pager
                // re-creates every page instead of refreshing the old adapters.
                if (hasCustomServers != hasCustom) {
                    if (getResources().getBoolean(R.bool.is_tablet)) {
                        tabLayout.setTabMode(TabLayout.MODE_FIXED);
                    } else {
                        if (hasCustom) {
                            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                        } else {
                            tabLayout.setTabMode(TabLayout.MODE_FIXED);
                        }
                    }
                    pagerAdapter.loadPageTypes();
                    pagerAdapter.notifyDataSetChanged();
                    hasCustomServers = hasCustom;
                } else {
                    for (ServerListAdapter adapter : serverAdapters) {
                        adapter.refresh();
                    }
                }
            }
        }

        /**
         * Returns false while the spinner is off, so steps this screen is not waiting on change
         * nothing. Finish or an authorization failure ends the wait, except for the one
         * STEP_FINISH that refreshPending consumes. Past server filtering, only the end steps of
         * the preferred protocol's ping count: success, cancel or error for "ov", and success or
         * error for "ipsec".
         */
        public boolean shouldRefresh(VpnStep step) {
            if (!refreshLayout.isRefreshing()) {
                return false;
            }

            // fetching the servers finished or authorization failed
            if (step == VpnStep.STEP_FINISH || step == VpnStep.STEP_FAIL_TO_AUTHORIZE) {
                if (step == VpnStep.STEP_FINISH && refreshPending) {
                    refreshPending = false;
                    return false;
                }

                return true;
            }

            // A broadcast without a step, or any earlier step, falls through to false.
            if (step != null && step.code > VpnStep.STEP_FILTER_SERVER_SUCCESS.code) {
                if (TextUtils.equals(vpnManager.getPreferredProtocol(), "ov")) {
                    if (step.code == VpnStep.STEP_PING_SERVER_SUCCESS.code
                            || step.code == VpnStep.STEP_PING_SERVER_CANCEL.code
                            || step.code == VpnStep.STEP_PING_SERVER_ERROR.code) {
                        // ping task has ended
                        return true;
                    }
                } else if (TextUtils.equals(vpnManager.getPreferredProtocol(), "ipsec")) {
                    if (step.code == VpnStep.STEP_PING_SERVER_SUCCESS_IPSEC.code
                            || step.code == VpnStep.STEP_PING_SERVER_ERROR_IPSEC.code) {
                        return true;
                    }
                }
            }

            return false;
        }
    }
}
