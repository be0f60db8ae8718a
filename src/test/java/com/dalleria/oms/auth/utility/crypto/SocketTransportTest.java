/*
 * Checks that SocketTransport.receive fills its whole buffer when the peer sends the bytes in two
 * writes 200 ms apart. A background thread accepts on the server socket and writes; the test
 * connects, reads four bytes, closes, then joins the peer before comparing.
 */
package com.dalleria.oms.auth.utility.crypto;

import static org.junit.Assert.assertArrayEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketTransportTest {

    @Test
    public void receiveWaitsForEverySegment() throws Exception {
        // Port 0 lets the OS choose a free port, and getLocalPort tells the transport where to
        // connect.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread peer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    OutputStream out = socket.getOutputStream();
                    out.write(new byte[]{1, 2});
                    out.flush();
                    // The pause makes the second pair arrive later, so a receive that returned
                    // after one read would leave the last two bytes zero.
                    Thread.sleep(200);
                    out.write(new byte[]{3, 4});
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            peer.start();

            SocketTransport transport = new SocketTransport("127.0.0.1", server.getLocalPort());
            byte[] buffer = new byte[4];
            transport.receive(buffer);
            transport.close();
            peer.join();

            assertArrayEquals(new byte[]{1, 2, 3, 4}, buffer);
        }
    }
}
