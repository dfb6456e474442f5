/*
 * SocketIO.connect routes into these methods: connect and disconnect events, "message" payloads as
 * JSON or text, other named events, and connect errors.
 */
package com.ralvirix.libs.socket;

import org.json.JSONObject;

/** Receives what a SocketIO connection reports. */
public interface IOCallback {
    void onDisconnect();

    void onConnect();

    void onMessage(String data, IOAcknowledge ack);

    void onMessage(JSONObject json, IOAcknowledge ack);

    void on(String event, IOAcknowledge ack, Object... args);

    void onError(SocketIOException socketIOException);
}
