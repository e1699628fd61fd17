/*
 * Single no-argument callback for callers to run when an action happens.
 */
package free.vpn.unblock.proxy.turbo2020.application;

public interface ActionCallback {
    void onAction();
}
