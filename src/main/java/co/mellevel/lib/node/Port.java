package co.mellevel.lib.node;

import java.io.Serializable;

/**
 * One way to reach a server: host, port number and transport ("tcp" or "udp").
 */
public class Port implements Serializable {
    public String host;
    public int portNumber;
    public String protocol;
    /**
     * Only keyed ports carry a key; it stays null for the others.
     */
    public String obscureKey;

    public Port(String host, String protocol, int portNumber) {
        this.host = host;
        this.protocol = protocol;
        this.portNumber = portNumber;
    }
}
