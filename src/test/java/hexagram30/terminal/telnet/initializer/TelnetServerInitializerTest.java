/*
 * Starts the real server through its main entry on a spare port and talks to it over a loopback
 * socket. It checks the greeting, one echoed question and the goodbye that ends the connection.
 */
package hexagram30.terminal.telnet.initializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TelnetServerInitializerTest {

    @Test
    public void mainServesTelnetOnTheGivenPort() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port. The socket is closed at once so the
        // server can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Thread server = new Thread(() -> TelnetServerInitializer.main(new String[] {String.valueOf(port)}));
        // A daemon thread, so a server call that never returns cannot keep the test JVM running.
        server.setDaemon(true);
        server.start();

        try (Socket socket = connect(port)) {
            // Each read waits at most ten seconds, so a silent server fails the test instead of
            // hanging it.
            socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            assertTrue(in.readLine().startsWith("Welcome to "));
            assertTrue(in.readLine().startsWith("It is "));
            out.write("hello\r\n");
            out.flush();
            assertEquals("Did you say 'hello'?", in.readLine());
            out.write("bye\r\n");
            out.flush();
            assertEquals("Have a good day!", in.readLine());
            // End of stream: the server closed the socket after saying goodbye.
            assertNull(in.readLine());
        }
    }

    private static Socket connect(int port) throws Exception {
        // The server starts on another thread, so refused connections are retried. Tries 0 through
        // 100 give 101 attempts 100 ms apart, about ten seconds in all, before the last error is
        // rethrown.
        for (int tries = 0; ; tries++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (tries == 100) throw e;
                Thread.sleep(100);
            }
        }
    }
}
