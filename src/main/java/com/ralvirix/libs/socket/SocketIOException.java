package com.ralvirix.libs.socket;

/** A socket.io connection failure, handed to IOCallback.onError. */
public class SocketIOException extends Exception {
    /**
     * cause is null when the library reported something that wasn't a Throwable.
     */
    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
