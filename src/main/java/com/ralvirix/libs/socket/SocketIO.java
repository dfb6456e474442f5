/*
 * Wraps io.socket's client. The constructor checks the URL, addHeader and setCookies gather
 * handshake headers, connect builds a fresh socket and routes its events into an IOCallback, and
 * emit and disconnect act on that socket. Headers are copied when connect runs, so later addHeader
 * calls affect only the next connect. emit does nothing until connect has created the socket.
 */
package com.ralvirix.libs.socket;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import okhttp3.OkHttpClient;

/**
 * A socket.io connection to one namespace: the URL's path (".../iamat/<atcode>"). It hands on to
 * io.socket's client; reconnecting is left to the caller, as SocketSingleton does it.
 */
public class SocketIO {

    /**
     * Static, so one setCookies call applies to every SocketIO that connects afterwards.
     */
    private static String cookies;
    private final URI uri;
    private final Map<String, List<String>> headers = new HashMap<String, List<String>>();
    private Socket socket;

    public SocketIO(String url) throws MalformedURLException {
        try {
            uri = new URL(url).toURI();
        } catch (URISyntaxException e) {
            // URISyntaxException is rethrown as MalformedURLException, so callers handle a single
            // exception type for a bad URL.
            throw new MalformedURLException(e.getMessage());
        }
    }

    /** The Cookie header for the connections made after this call, unless one adds its own. */
    public static void setCookies(String cookie) {
        cookies = cookie;
    }

    public SocketIO addHeader(String key, String value) {
        // A null value is skipped rather than stored, so an earlier value for the same key stays.
        if (value != null) {
            headers.put(key, Collections.singletonList(value));
        }
        return this;
    }

    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    public void connect(final IOCallback callback) {
        IO.Options options = new IO.Options();
        // forceNew gives this socket its own manager instead of one shared per host. With
        // reconnection off, the library never reconnects by itself.
        options.forceNew = true;
        options.reconnection = false;
        // A client of its own: a long poll that a closing connection leaves open holds none of this one's requests back.
        // It reads for a minute, as the library's own client does, so an idle poll outlasts the server's ping interval.
        OkHttpClient http = new OkHttpClient.Builder().readTimeout(1, TimeUnit.MINUTES).build();
        options.callFactory = http;
        options.webSocketFactory = http;
        options.extraHeaders = new HashMap<String, List<String>>(headers);
        // A Cookie header set through addHeader wins; the static cookie is added only when there
        // is none.
        if (cookies != null && !headers.containsKey("Cookie")) {
            options.extraHeaders.put("Cookie", Collections.singletonList(cookies));
        }
        socket = IO.socket(uri, options);
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onConnect();
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onDisconnect();
            }
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Object cause = args.length > 0 ? args[0] : null;
                // The first argument becomes the message, reading "null" when there is none. It
                // becomes the cause only when it is a Throwable.
                callback.onError(new SocketIOException(String.valueOf(cause), cause instanceof Throwable ? (Throwable) cause : null));
            }
        });
        socket.onAnyIncoming(new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // args holds the event name followed by its data, and a server ack, when
                // requested, is the last element. For example, ["score", {...}, ack] gives event
                // "score", data [{...}] and an IOAcknowledge that calls ack.
                String event = (String) args[0];
                Object[] data = Arrays.copyOfRange(args, 1, args.length);
                IOAcknowledge ack = null;
                if (data.length > 0 && data[data.length - 1] instanceof Ack) {
                    final Ack serverAck = (Ack) data[data.length - 1];
                    data = Arrays.copyOf(data, data.length - 1);
                    ack = new IOAcknowledge() {
                        @Override
                        public void ack(Object... ackArgs) {
                            serverAck.call(ackArgs);
                        }
                    };
                }
                // Only the "message" event goes to onMessage. A JSONObject first argument goes to
                // the JSON overload; anything else goes as its string form, or as null when there
                // is no data.
                if (!"message".equals(event)) {
                    callback.on(event, ack, data);
                } else if (data.length > 0 && data[0] instanceof JSONObject) {
                    callback.onMessage((JSONObject) data[0], ack);
                } else {
                    callback.onMessage(data.length > 0 ? String.valueOf(data[0]) : null, ack);
                }
            }
        });
        socket.connect();
    }

    public void emit(String event, final IOAcknowledge ack, Object... args) {
        // Before connect there is no socket, so the event is dropped silently.
        if (socket == null) {
            return;
        }
        if (ack == null) {
            socket.emit(event, args);
        } else {
            socket.emit(event, args, new Ack() {
                @Override
                public void call(Object... ackArgs) {
                    ack.ack(ackArgs);
                }
            });
        }
    }

    public void disconnect() {
        // The socket object is kept after disconnecting, and a later connect replaces it.
        if (socket != null) {
            socket.disconnect();
        }
    }
}
