/*
 * Connection to the automation helper over a Unix-domain socket, one JSON object per line each
 * way. invoke writes a request with a fresh id and waits for the reply with that id; a daemon
 * reader thread dispatches replies to their waiting calls and unasked events to the listeners.
 * End of stream fails the connection with provider_disconnected, a malformed line with
 * provider_protocol_error.
 */
package soltenix.platform.macos.automation;

import soltenix.core.logging.Log;
import soltenix.interfaces.util.FailureDiagnostics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several threads may call invoke at once: writeLock keeps their request lines from interleaving
 * on the channel, and replies may come back in any order because each is matched by id.
 */
public final class UnixSocketMacosAutomationClient implements MacosAutomationClient
{
    private static final String LOG_TAG = "UnixSocketMacosAutomationClient";

    private final SocketChannel channel;
    /**
     * Ids start at 1 and the atomic increment gives every call its own id even when calls run
     * concurrently.
     */
    private final AtomicLong nextId = new AtomicLong(1);
    /**
     * Maps a request id to the future its caller waits on; invoke adds the entry before writing
     * and removes it in its finally block.
     */
    private final Map<Long, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets the reader thread iterate the listeners while others are added or removed
     * without ConcurrentModificationException.
     */
    private final List<MacosAutomationEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Object writeLock = new Object();
    /**
     * Volatile so that a close on one thread is seen at once by the reader thread and by new
     * invoke calls.
     */
    private volatile boolean open = true;

    private UnixSocketMacosAutomationClient(SocketChannel channel)
    {
        this.channel = channel;
        // The reader starts as soon as the object exists; as a daemon thread it does not keep the
        // JVM alive.
        Thread reader = new Thread(this::readLoop, "macos-automation-client-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public static UnixSocketMacosAutomationClient connect(Path socketPath)
    {
        SocketChannel channel = null;
        try {
            channel = SocketChannel.open(StandardProtocolFamily.UNIX);
            channel.connect(UnixDomainSocketAddress.of(socketPath));
            return new UnixSocketMacosAutomationClient(channel);
        } catch (IOException | RuntimeException failure) {
            // The channel may already be open when connect fails, so it is closed before the
            // failure is rethrown as provider_disconnected with the original cause.
            closeQuietly(channel);
            throw new MacosAutomationException(
                "provider_disconnected",
                "Unable to connect to the macOS automation helper at " + socketPath,
                failure
            );
        }
    }

    @Override
    public JSONObject invoke(String method, JSONObject parameters, Duration timeout)
    {
        long id = nextId.getAndIncrement();
        CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        // Registering before the write means a reply that arrives before get is called still finds
        // its future.
        pending.put(id, reply);
        try {
            if (!open) {
                // This exception is none of the caught types, so it leaves invoke directly, after
                // the finally block has removed the id.
                throw disconnected("The macOS automation helper connection is closed");
            }
            // A null parameters object is sent as an empty object; the trailing newline ends the
            // line the helper reads.
            String line = new JSONObject()
                .put("id", id)
                .put("method", method)
                .put("params", parameters == null ? new JSONObject() : parameters)
                .toString() + "\n";
            ByteBuffer buffer = ByteBuffer.wrap(line.getBytes(StandardCharsets.UTF_8));
            synchronized (writeLock) {
                // A single write may send only part of the buffer, so it repeats until every byte
                // is out.
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
            // Timeouts under 1 ms are raised to 1 ms; Duration.ZERO, for example, waits 1 ms.
            return reply.get(Math.max(1L, timeout.toMillis()), TimeUnit.MILLISECONDS);
        } catch (IOException failure) {
            // A failed write fails the whole connection, so every other waiting call gets this
            // same exception as well.
            MacosAutomationException lost = new MacosAutomationException(
                "provider_disconnected", "Lost the connection to the macOS automation helper", failure);
            failConnection(lost);
            throw lost;
        } catch (TimeoutException late) {
            // A timeout fails only this call and leaves the connection open; the late reply then
            // finds no pending entry and dispatch drops it.
            throw new MacosAutomationException(
                "provider_unresponsive",
                "The macOS automation helper did not answer " + method + " within " + timeout.toMillis() + " ms"
            );
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new MacosAutomationException("provider_interrupted", "Interrupted while waiting for " + method, interrupted);
        } catch (ExecutionException failed) {
            // Helper error replies and connection failures complete the future with a
            // MacosAutomationException, which is rethrown unchanged; any other cause is wrapped as
            // provider_protocol_error.
            if (failed.getCause() instanceof MacosAutomationException) {
                throw (MacosAutomationException) failed.getCause();
            }
            throw new MacosAutomationException("provider_protocol_error", "The reply to " + method + " failed", failed.getCause());
        } finally {
            pending.remove(id);
        }
    }

    @Override
    public void addEventListener(MacosAutomationEventListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeEventListener(MacosAutomationEventListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public boolean isOpen()
    {
        return open;
    }

    @Override
    public void close()
    {
        failConnection(disconnected("The macOS automation helper connection was closed"));
    }

    /** Fails every waiting call with the given failure and closes the connection; later calls fail at once. */
    public void failConnection(MacosAutomationException failure)
    {
        // Clearing open first makes new invoke calls fail at their check; a null from remove means
        // invoke's finally block or an earlier failure already took that entry, so each future is
        // completed at most once here, and a repeated call closes an already closed channel and
        // finds nothing left to fail.
        open = false;
        closeQuietly(channel);
        for (Long id : pending.keySet()) {
            CompletableFuture<JSONObject> waiting = pending.remove(id);
            if (waiting != null) {
                waiting.completeExceptionally(failure);
            }
        }
    }

    private void readLoop()
    {
        // Bytes collect in line across reads, so a JSON line split over several 64 KiB reads is
        // put back together and decoded as UTF-8 only once it is whole, which keeps multibyte
        // characters split between reads intact.
        ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            while (open) {
                buffer.clear();
                // A negative count means end of stream; leaving the loop reaches the
                // failConnection call below with provider_disconnected.
                if (channel.read(buffer) < 0) {
                    break;
                }
                buffer.flip();
                while (buffer.hasRemaining()) {
                    byte next = buffer.get();
                    if (next != '\n') {
                        line.write(next);
                        continue;
                    }
                    // Trimming tolerates "\r\n" endings, and empty lines are then skipped.
                    String text = line.toString(StandardCharsets.UTF_8).trim();
                    line.reset();
                    if (!text.isEmpty() && !dispatch(text)) {
                        // dispatch has already failed the connection with provider_protocol_error;
                        // returning here skips the provider_disconnected failure below.
                        return;
                    }
                }
            }
        } catch (IOException failure) {
            // Closing the channel while a read is blocked also lands here; the failure is only
            // logged at debug level before the connection is failed.
            Log.debug(LOG_TAG, "Failure: %s", FailureDiagnostics.describe(failure));
        }
        failConnection(disconnected("The macOS automation helper closed the connection"));
    }

    /** Handles one line; returns false when the line failed the connection. */
    private boolean dispatch(String text)
    {
        try {
            JSONObject message = new JSONObject(text);
            // Any message with an "event" key counts as an event, even if it also has an id;
            // missing data becomes an empty object, and a listener that throws is logged without
            // stopping the other listeners or the reader.
            if (message.has("event")) {
                JSONObject data = message.optJSONObject("data");
                for (MacosAutomationEventListener listener : listeners) {
                    try {
                        listener.onEvent(message.getString("event"), data == null ? new JSONObject() : data);
                    } catch (RuntimeException failure) {
                        Log.warn(LOG_TAG, "Event listener failed: %s", FailureDiagnostics.describe(failure));
                    }
                }
                return true;
            }
            // A missing or unreadable id throws JSONException and fails the connection; an unknown
            // id, such as that of a call that already timed out, gives null and the reply is
            // dropped.
            CompletableFuture<JSONObject> waiting = pending.get(message.getLong("id"));
            // An error object takes precedence over any result; the code defaults to
            // "provider_error" and the message to an empty string.
            JSONObject error = message.optJSONObject("error");
            if (error != null) {
                if (waiting != null) {
                    waiting.completeExceptionally(new MacosAutomationException(
                        error.optString("code", "provider_error"),
                        error.optString("message", ""),
                        error.optJSONObject("details")
                    ));
                }
                return true;
            }
            // A reply with neither an error nor a result object throws JSONException here, which
            // fails the whole connection.
            JSONObject result = message.getJSONObject("result");
            if (waiting != null) {
                waiting.complete(result);
            }
            return true;
        } catch (JSONException malformed) {
            failConnection(new MacosAutomationException(
                "provider_protocol_error", "The macOS automation helper sent a malformed line", malformed));
            return false;
        }
    }

    private static MacosAutomationException disconnected(String message)
    {
        return new MacosAutomationException("provider_disconnected", message);
    }

    private static void closeQuietly(SocketChannel channel)
    {
        // connect may fail before the channel is opened, so null is accepted; close failures are
        // only logged.
        if (channel == null) {
            return;
        }
        try {
            channel.close();
        } catch (IOException failure) {
            Log.debug(LOG_TAG, "Failure: %s", FailureDiagnostics.describe(failure));
        }
    }
}
