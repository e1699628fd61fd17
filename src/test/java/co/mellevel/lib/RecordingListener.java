/*
 * Implements VpnEventListener by recording: callbacks append labels to events in call order and
 * codes to failures, and keep the last connected server and consent intent for tests to poll
 * through VpnTestHost.pump. isReady, onSwitchPort and onSwitchServer all answer true, onWarning
 * answers false, and the connected delay is 0.
 */
package co.mellevel.lib;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import co.mellevel.lib.node.ServerInfo;

/**
 * Records what VpnManager tells its listeners; it asks for failover like the app does.
 */
public class RecordingListener implements VpnEventListener {
    public final List<String> events = new ArrayList<>();
    public final List<Integer> failures = new ArrayList<>();
    /**
     * Null until the first onConnected; tests set it back to null to wait for a later connection.
     */
    public ServerInfo connected;
    public Intent consent;

    @Override
    public void onConnected(ServerInfo server) {
        connected = server;
        events.add("connected");
    }

    @Override
    public void onDisconnected(ServerInfo server) {
        events.add("disconnected");
    }

    @Override
    public boolean isReady(ServerInfo server) {
        return true;
    }

    @Override
    public void onIntent(Intent intent) {
        consent = intent;
    }

    @Override
    public void onFailure(int code, String error) {
        failures.add(code);
    }

    @Override
    public boolean onWarning(int code, String message) {
        return false;
    }

    @Override
    public void onConnect(ServerInfo server) {
        events.add("connect");
    }

    @Override
    public long getConnectedDelay(ServerInfo server) {
        return 0;
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onStateChanged() {
        events.add("state changed");
    }

    @Override
    public boolean onSwitchPort(int port, String proto) {
        // Labels read like "port 1 tcp", so a test can rebuild the expected label from a HostPort.
        events.add("port " + port + " " + proto);
        return true;
    }

    @Override
    public boolean onSwitchServer(ServerInfo server) {
        events.add("server " + server.name);
        return true;
    }
}
