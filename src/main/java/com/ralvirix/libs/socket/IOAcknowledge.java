package com.ralvirix.libs.socket;

/** Acknowledges a socket.io event, with optional arguments. */
public interface IOAcknowledge {
    /**
     * The arguments go back to the server as the reply to the event.
     */
    void ack(Object... args);
}
