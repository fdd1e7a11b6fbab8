package com.torravik.fayeclient;

/**
 * Callbacks of a FayeClient. They run on the client's socket thread.
 */
public interface FayeClientListener {

    /**
     * The Bayeux handshake succeeded: the client has its client id and can publish.
     */
    void onConnectedServer(FayeClient client);

    /**
     * The socket closed, whether asked for, refused by the server or lost.
     */
    void onDisconnectedServer(FayeClient client);

    /**
     * A message arrived on a channel other than the /meta ones, as its JSON text.
     */
    void onReceivedMessage(FayeClient client, String message);
}
