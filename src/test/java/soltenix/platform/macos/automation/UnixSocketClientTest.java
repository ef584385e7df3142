/*
 * Tests the Unix-socket client against a fake helper that reads JSON request lines and answers
 * with text built from each request. serve binds the server socket before starting its thread, so
 * the client's connect never races the bind, and the thread handles a single connection until the
 * client closes it. Cases cover a reply led by an event line, an error reply turned into an
 * exception, closing the client, a missing reply that times out, a malformed line that shuts the
 * connection, and a socket path with nothing listening.
 */
package soltenix.platform.macos.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client against a fake helper that answers each request line with the given text (null: no answer). */
class UnixSocketClientTest {
    @TempDir
    Path dir;

    /** The JDK picks its socket options by os.name once; the fake server's bind needs this machine's own. */
    @BeforeAll
    static void loadSocketOptionsForThisMachine() throws Exception {
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Linux");
        // Binding to null picks an automatic path, whose file is deleted so only the option
        // loading is kept.
        try (ServerSocketChannel warmUp = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            warmUp.bind(null);
            java.nio.file.Files.delete(((UnixDomainSocketAddress) warmUp.getLocalAddress()).getPath());
        } finally {
            // Restored in finally so the real os.name holds for everything after this hook.
            System.setProperty("os.name", os);
        }
    }

    private UnixSocketMacosAutomationClient serve(Function<JSONObject, String> answer) throws Exception {
        // Each test gets its own temp directory, so the fixed name h.sock never collides.
        Path socket = dir.resolve("h.sock");
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        Thread thread = new Thread(() -> {
            // The server is closed along with the peer, so a single client connection is served.
            try (server; SocketChannel peer = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(Channels.newInputStream(peer), StandardCharsets.UTF_8));
                // Auto-flush sends each println at once, so the client never waits on a buffered
                // reply.
                PrintWriter out = new PrintWriter(Channels.newOutputStream(peer), true, StandardCharsets.UTF_8);
                for (String line; (line = in.readLine()) != null; ) {
                    String reply = answer.apply(new JSONObject(line));
                    // A null answer sends nothing, which is how the timeout case leaves a request
                    // unanswered.
                    if (reply != null) {
                        out.println(reply);
                    }
                }
            } catch (Exception ignored) {
                // the client went away
            }
        });
        // A daemon thread cannot keep the JVM alive if a client never disconnects.
        thread.setDaemon(true);
        thread.start();
        return UnixSocketMacosAutomationClient.connect(socket);
    }

    @Test
    void repliesEventsAndErrorReplies() throws Exception {
        CompletableFuture<String> event = new CompletableFuture<>();
        // Ordinary requests get an event line and then a reply echoing their params in one write;
        // fail gets an error object with code, message and details.
        UnixSocketMacosAutomationClient client = serve(request -> request.getString("method").equals("fail")
                ? new JSONObject().put("id", request.get("id")).put("error", new JSONObject().put("code", "window_not_found")
                        .put("message", "no window").put("details", new JSONObject().put("index", 3))).toString()
                : "{\"event\":\"focus.changed\",\"data\":{\"pid\":7}}\n"
                        + new JSONObject().put("id", request.get("id")).put("result", request.getJSONObject("params")));
        client.addEventListener((name, data) -> event.complete(name + ":" + data.getInt("pid")));

        // The echoed params give back n = 5, and the event line read before the reply did not
        // disturb matching it.
        assertEquals(5, client.invoke("echo", new JSONObject().put("n", 5), Duration.ofSeconds(5)).getInt("n"));
        assertEquals("focus.changed:7", event.get(5, TimeUnit.SECONDS));
        MacosAutomationException error = assertThrows(MacosAutomationException.class,
                () -> client.invoke("fail", null, Duration.ofSeconds(5)));
        assertEquals("window_not_found", error.getCode());
        // The error object's message becomes the exception message and its details the exception
        // details.
        assertEquals("no window", error.getMessage());
        assertEquals(3, error.getDetails().getInt("index"));
        client.close();
        // After close, invoke fails as disconnected rather than trying to write to the socket.
        assertEquals("provider_disconnected", assertThrows(MacosAutomationException.class,
                () -> client.invoke("echo", null, Duration.ofSeconds(1))).getCode());
    }

    @Test
    void noReplyInTimeIsUnresponsive() throws Exception {
        UnixSocketMacosAutomationClient client = serve(request -> null);
        // The 200 ms limit runs out with no reply, which the client reports as unresponsive.
        assertEquals("provider_unresponsive", assertThrows(MacosAutomationException.class,
                () -> client.invoke("health", null, Duration.ofMillis(200))).getCode());
        client.close();
    }

    @Test
    void malformedLineFailsTheConnection() throws Exception {
        UnixSocketMacosAutomationClient client = serve(request -> "not json");
        assertEquals("provider_protocol_error", assertThrows(MacosAutomationException.class,
                () -> client.invoke("health", null, Duration.ofSeconds(5))).getCode());
        // Besides failing the call, a malformed line leaves the client closed.
        assertFalse(client.isOpen());
    }

    @Test
    void missingSocketIsDisconnected() {
        // Connecting to a path with nothing listening fails as disconnected.
        assertEquals("provider_disconnected", assertThrows(MacosAutomationException.class,
                () -> UnixSocketMacosAutomationClient.connect(dir.resolve("none.sock"))).getCode());
    }
}
