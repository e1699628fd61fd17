package co.mellevel.lib.node;

/**
 * Tier of a server. The label is the last part of a server key (country:area:label).
 */
public enum ServerType {
    FREE("free"),
    VIP("vip"),
    CUSTOM("custom"),
    UNIFIED("unified");

    public final String label;

    ServerType(String label) {
        this.label = label;
    }
}
