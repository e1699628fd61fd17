/*
 * Builds and shows the server list for one ServerType. There is one row per area holding the first
 * server of that area after sorting, placeholder rows for areas without a live server, and a
 * leading "select fastest server" row. buildServerList runs in the constructor and on refresh, and
 * bindView renders each row, highlighting the one that matches the current connection.
 * currentServer is read once in the constructor; refresh does not update it.
 */
package free.vpn.unblock.proxy.turbo2020.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.node.ServerInfo;
import co.mellevel.lib.node.ServerType;
import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.core.VpnHelper;

import free.vpn.unblock.proxy.turbo2020.R;
import free.vpn.unblock.proxy.turbo2020.d.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ServerType serverType;
	private List<ServerInfo> servers;
	/**
	 * Indexed by ServerInfo.getDelayLevel, so delay levels must stay within 0 to 4; index 0 is the
	 * full-signal icon.
	 */
	private Drawable[] signalDrawables;
    private ServerInfo currentServer;

	public ServerListAdapter(Context context, ServerType serverType) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.serverType = serverType;
		signalDrawables = new Drawable[5];
		signalDrawables[0] = context.getResources().getDrawable(R.drawable.server_signal_full);
		signalDrawables[1] = context.getResources().getDrawable(R.drawable.server_signal_1);
		signalDrawables[2] = context.getResources().getDrawable(R.drawable.server_signal_2);
		signalDrawables[3] = context.getResources().getDrawable(R.drawable.server_signal_3);
		signalDrawables[4] = context.getResources().getDrawable(R.drawable.server_signal_4);
		servers = buildServerList();
        currentServer = VpnManager.ensureInstance(context).getCurrentServer();
	}

	private List<ServerInfo> buildServerList() {
		Map<String, List<ServerInfo>> areas = new HashMap<>();
		List<String> serverAreas = VpnHelper.loadServerAreas(context);
		for (String area : serverAreas) {
            // For a non-CUSTOM type, only area keys containing that type's label are kept. CUSTOM
            // keeps every key containing neither the FREE nor the VIP label.
            if (serverType != ServerType.CUSTOM) {
                if (area.contains(serverType.label)) {
                    areas.put(area, new ArrayList<>());
                }
            } else {
                if (area.contains(ServerType.FREE.label) || area.contains(ServerType.VIP.label)) {
                    continue;
                }
                areas.put(area, new ArrayList<>());
            }
		}

		// When the preferred protocol is "ipsec", rows come from the backup list instead of the
		// normal server list.
		List<ServerInfo> cloudServers = (TextUtils.equals(
                VpnManager.ensureInstance(context).getPreferredProtocol(), "ipsec"))
                ? UserManager.backupServers : UserManager.serverList;
		for (ServerInfo info : cloudServers) {
			if (info.type != serverType) {
				continue;
			}

			// Servers are grouped by VpnHelper.serverKey. A key absent from the loaded area list
			// gets a new group, so an area can come from the servers alone.
			String area = VpnHelper.serverKey(info);
			List<ServerInfo> data = areas.get(area);
			if (data == null) {
				data = new ArrayList<>();
			}
			data.add(info);
			areas.put(area, data);
		}

		for (List<ServerInfo> data : areas.values()) {
			// Each area is sorted so that its first element is the one chosen as the row below.
			Collections.sort(data);
		}

		List<ServerInfo> results = new ArrayList<>();
		boolean emptyArea = true;
        // HashMap iteration order is arbitrary; the sort after this loop fixes the final order.
        for (String key : areas.keySet()) {
            List<ServerInfo> bestSeverList = areas.get(key);
            if (bestSeverList != null && bestSeverList.size() > 0) {
                results.add(bestSeverList.get(0));
                emptyArea = false;
            } else {
                // Placeholder built from the key's parts. "US:west" gives ServerInfo("US") with
                // area "west", "US:vip" gives ServerInfo("US") without an area, and a key without
                // a colon is passed whole.
                String[] splits = key.split(":");
                ServerInfo serverInfo;
                if (splits.length > 1) {
                    if (!TextUtils.equals(splits[1], "vip")) {
                        serverInfo = new ServerInfo(splits[0]);
                        serverInfo.area = splits[1];
                    } else {
                        serverInfo = new ServerInfo(splits[0]);
                    }
                } else {
                    serverInfo = new ServerInfo(key);
                }
                serverInfo.premium = serverType != ServerType.FREE;
                serverInfo.type = serverType;
                results.add(serverInfo);
            }
        }

        // When no area had a live server, placeholders are dropped for FREE lists and for
        // unlimited users. They remain only for paid types shown to users who are not unlimited.
        if (emptyArea && (serverType == ServerType.FREE || UserManager.isUnlimited())) {
            results.clear();
        }

        Collections.sort(results);
		// The fastest-server entry is added only to a non-empty list, so an empty result stays
		// empty. Its weight of 2 is what bindView checks.
		if (results.size() != 0) {
			// Leading "select fastest server" entry, marked by weight 2
			ServerInfo serverInfo = new ServerInfo();
			serverInfo.premium = (serverType != ServerType.FREE);
			serverInfo.type = serverType;
			serverInfo.weight = 2;
			results.add(0, serverInfo);
		}
		return results;
	}

    public void refresh() {
        servers = buildServerList();
        notifyDataSetChanged();
    }

    public ServerType getServerType() {
        return serverType;
    }

	@Override
	public int getCount() {
		return servers == null ? 0 : servers.size();
	}

	@Override
	public Object getItem(int position) {
		return servers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return servers.get(position).weight;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ServerInfo server = servers.get(position);
		// A null entry yields a null view.
		if (server == null) {
			return null;
		}

		return bindView(server, convertView);
	}

	private View bindView(ServerInfo server, View convertView) {
		ServerViewHolder holder;
		View contentView;
		if (convertView == null) {
			holder = new ServerViewHolder();
			contentView = inflater.inflate(R.layout.activity_network_listitem, null);
			holder.serverName = contentView.findViewById(R.id.textViewServer);
			holder.areaName = contentView.findViewById(R.id.textViewArea);
			holder.signalImage = contentView.findViewById(R.id.imageViewSignal);
			holder.flagImage = contentView.findViewById(R.id.imageViewFlag);
			holder.typeLabel = contentView.findViewById(R.id.serverTypeTextView);
			contentView.setTag(holder);
		} else {
			contentView = convertView;
			holder = (ServerViewHolder) contentView.getTag();
		}

		// The fastest row is highlighted when fallback is enabled and the connection's server type
		// matches this list, or the connection type is UNIFIED and this is the VIP list.
		if (server.weight == 2) {
			holder.serverName.setText(context.getString(R.string.select_fastest_server));
			holder.flagImage.setImageResource(R.drawable.flag_default);
			holder.signalImage.setImageResource(R.drawable.server_signal_4);
			holder.signalImage.setVisibility(View.VISIBLE);
			holder.areaName.setVisibility(View.GONE);
			holder.typeLabel.setVisibility(View.GONE);
			if (VpnManager.ensureInstance(context).isFallbackEnabled() && (VpnManager.ensureInstance(context).getServerType() == serverType
                    || (VpnManager.ensureInstance(context).getServerType() == ServerType.UNIFIED && serverType == ServerType.VIP))) {
				contentView.setBackgroundResource(R.color.color_gray_light);
			} else {
				contentView.setBackgroundResource(R.drawable.selector_network_item_background);
			}
		} else {
			holder.serverName.setText(VpnHelper.getCountryName(server.country));
			// A failed flag lookup is ignored, so a recycled row keeps its previous flag.
			try {
				holder.flagImage.setImageResource(AppUtils.getFlagResId(context, server.country));
			} catch (Throwable e) {
			}

			if (TextUtils.isEmpty(server.area)) {
				holder.areaName.setVisibility(View.GONE);
			} else {
				holder.areaName.setText(server.area);
				holder.areaName.setVisibility(View.VISIBLE);
			}

			// Premium rows for users who are not unlimited show the type label in place of the
			// signal icon.
			if (server.premium && !UserManager.isUnlimited()) {
                holder.signalImage.setVisibility(View.GONE);
                holder.typeLabel.setVisibility(View.VISIBLE);
			} else {
			    holder.signalImage.setVisibility(View.VISIBLE);
                holder.typeLabel.setVisibility(View.GONE);
                holder.signalImage.setImageDrawable(signalDrawables[server.getDelayLevel()]);
            }

			// A server row is highlighted only when fallback is off and the current server is
			// similar to it. For a current server where isNetflix holds, the remote host must also
			// equal the row's area. Each branch sets a background, so recycled rows never keep a
			// stale highlight.
			if (!VpnManager.ensureInstance(context).isFallbackEnabled() && currentServer != null && currentServer.isSimilar(server)) {
				if (currentServer.isNetflix()) {
					if (TextUtils.equals(VpnManager.ensureInstance(context).getRemoteHost(), server.area)) {
						contentView.setBackgroundResource(R.color.color_gray_light);
					} else {
						contentView.setBackgroundResource(R.drawable.selector_network_item_background);
					}
				} else {
					contentView.setBackgroundResource(R.color.color_gray_light);
				}
			} else {
				contentView.setBackgroundResource(R.drawable.selector_network_item_background);
			}
		}

		return contentView;
	}

	private static class ServerViewHolder {
		TextView serverName;
		TextView areaName;
		ImageView signalImage;
		ImageView flagImage;
		TextView typeLabel;
	}
}
