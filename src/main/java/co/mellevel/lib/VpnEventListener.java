package co.mellevel.lib;

import android.content.Intent;

import co.mellevel.lib.node.ServerInfo;

/**
 * Callbacks for the connection lifecycle of a given server.
 */
public interface VpnEventListener {

    void onConnected(ServerInfo server);

    void onDisconnected(ServerInfo server);

    boolean isReady(ServerInfo server);

    void onIntent(Intent intent);

    void onFailure(int code, String error);

    boolean onWarning(int code, String message);

    void onConnect(ServerInfo server);

    long getConnectedDelay(ServerInfo server);

    void onConnecting();

    void onStateChanged();

    /**
     * True to go on with the next port of the server.
     */
    boolean onSwitchPort(int port, String proto);

    /**
     * True to go on with the next server.
     */
    boolean onSwitchServer(ServerInfo server);

}
