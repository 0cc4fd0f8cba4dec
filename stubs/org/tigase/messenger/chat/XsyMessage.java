/*
 * Stand-in for the IM client library's message, which can't be had here.
 */
package org.tigase.messenger.chat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class XsyMessage {
    public enum Status {
        CREATE, SUCCESS
    }

    private final String mId = UUID.randomUUID().toString();
    private final String mFrom;
    private final String mTo;
    private final Map<String, String> mAttributes = new HashMap<>();
    private Status mStatus = Status.CREATE;

    public XsyMessage(String from, String to) {
        mFrom = from;
        mTo = to;
    }

    public String getId() {
        return mId;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    public void setAttribute(String name, String value) {
        mAttributes.put(name, value);
    }

    public Status status() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }
}
