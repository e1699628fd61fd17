package co.mellevel.lib.node;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import co.mellevel.lib.core.VpnHelper;

/**
 * A VPN server. The best server sorts first: reachable servers by ascending delay, then the
 * unreachable ones (delay 0 or less).
 */
public class ServerInfo implements Serializable, Comparable<ServerInfo> {
    private static final int[] DELAY_LEVELS = {200, 400, 700, 1000};

    public String name;
    public String country;
    public String area = "";
    public int load;
    public boolean premium;
    public ServerType type = ServerType.FREE;
    public String protocol;
    public int delay;
    public int scoreRecord;
    public int weight;
    private List<Port> ports = new ArrayList<>();

    public ServerInfo() {
    }

    public ServerInfo(String country) {
        this.country = country;
    }

    public List<Port> getPorts() {
        return ports;
    }

    public void setPorts(List<Port> ports) {
        this.ports = ports;
    }

    public void addPort(Port port) {
        ports.add(port);
    }

    public void addPorts(List<Port> portList) {
        ports.addAll(portList);
    }

    /**
     * Same location group: the same server key (country, area and tier).
     */
    public boolean isSimilar(ServerInfo other) {
        return other != null && TextUtils.equals(VpnHelper.serverKey(this), VpnHelper.serverKey(other));
    }

    /**
     * Streaming servers are named by their city field.
     */
    public boolean isNetflix() {
        return area != null && area.toLowerCase(Locale.US).contains("netflix");
    }

    /**
     * Higher connection score first, then the order of compareTo.
     */
    public int compareScore(ServerInfo other) {
        if (scoreRecord != other.scoreRecord) {
            return scoreRecord > other.scoreRecord ? -1 : 1;
        }
        return compareTo(other);
    }

    /**
     * 0 is the best signal, 4 the worst; an unreachable server is 4.
     */
    public int getDelayLevel() {
        if (delay <= 0) {
            return DELAY_LEVELS.length;
        }
        int level = 0;
        while (level < DELAY_LEVELS.length && delay >= DELAY_LEVELS[level]) {
            level++;
        }
        return level;
    }

    @Override
    public int compareTo(ServerInfo other) {
        if (delay > 0 && other.delay > 0) {
            return Integer.compare(delay, other.delay);
        }
        return Boolean.compare(delay <= 0, other.delay <= 0);
    }

    /**
     * A server is known by its host name, so a copy that came through an intent still matches.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ServerInfo && TextUtils.equals(name, ((ServerInfo) o).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
