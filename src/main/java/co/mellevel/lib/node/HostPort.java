/*
 * A Port with nothing added; KeyedPort extends it with a key and MTU.
 */
package co.mellevel.lib.node;

public class HostPort extends Port {

    public HostPort(String host, String proto, int port) {
        super(host, proto, port);
    }
}
