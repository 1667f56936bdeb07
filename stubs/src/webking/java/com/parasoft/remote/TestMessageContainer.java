package com.parasoft.remote;

import java.util.Vector;

/**
 * Stands in for the result class of the remote web page checking client: the messages one command
 * produced for one page.
 */
public class TestMessageContainer {

    private final Vector<APITestMessage> messages = new Vector<APITestMessage>();

    void add(final APITestMessage message) {
        messages.add(message);
    }

    public Vector<APITestMessage> getMessages() {
        return messages;
    }
}
