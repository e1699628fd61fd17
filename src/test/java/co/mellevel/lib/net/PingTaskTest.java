/*
 * Exercises PingTask and PingBatchTask against loopback sockets. A single-server ping should drop
 * the ports that do not answer and set a positive delay. A batch ping of a server that has no
 * ports should reset its delay to zero.
 */
package co.mellevel.lib.net;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

import co.mellevel.lib.node.HostPort;
import co.mellevel.lib.node.ServerInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PingTaskTest {

    @Test
    public void failedPortsAreDroppedAndTheDelayMeasured() throws Exception {
        ServerSocket open = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // This socket is bound and then closed at once, which yields a local port number that
        // nothing listens on, so both the tcp and the udp entries on it fail.
        ServerSocket closed = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        int closedPort = closed.getLocalPort();
        closed.close();
        ServerInfo server = new ServerInfo("US");
        server.name = "127.0.0.1";
        server.addPort(new HostPort("127.0.0.1", "tcp", closedPort));
        server.addPort(new HostPort("127.0.0.1", "udp", closedPort));
        server.addPort(new HostPort("127.0.0.1", "tcp", open.getLocalPort()));

        PingTask task = new PingTask();
        task.setServer(server);
        task.ping();

        // Of the three ports, only the tcp one on the open socket survives.
        assertEquals(1, server.getPorts().size());
        assertEquals(open.getLocalPort(), server.getPorts().get(0).portNumber);
        assertTrue(server.delay > 0);
        open.close();
    }

    @Test
    public void serverWithoutAnswerIsUnreachable() throws Exception {
        // No ports are added, so nothing can answer. The preset delay of 120 shows that the batch
        // overwrites it with 0.
        ServerInfo server = new ServerInfo("US");
        server.name = "127.0.0.1";
        server.delay = 120;
        PingBatchTask task = new PingBatchTask();
        task.addServers(java.util.Collections.singletonList(server));
        task.execute();

        assertEquals(0, server.delay);
    }
}
