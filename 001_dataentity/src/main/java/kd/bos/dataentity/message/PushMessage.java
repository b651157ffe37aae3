/*
 * Immutable holder for one push message. Every field is set once in the constructor and exposed
 * through a getter.
 */
package kd.bos.dataentity.message;

import java.time.ZonedDateTime;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * 推送消息，由 PushMessageBuilder 构建
 */
@SdkPublic
public class PushMessage {

    private final String id;
    private final PushMessageRange range;
    private final PushMessageType type;
    private final String from;
    private final String to;
    private final ZonedDateTime createTime;
    /**
     * Stored as passed, so later changes to the caller's map show through getProperties.
     */
    private final Map<String, String> properties;
    private final Object body;

    /**
     * No argument is checked, so any field may be null.
     */
    public PushMessage(String id, PushMessageRange range, PushMessageType type, String from, String to,
            ZonedDateTime createTime, Map<String, String> properties, Object body) {
        this.id = id;
        this.range = range;
        this.type = type;
        this.from = from;
        this.to = to;
        this.createTime = createTime;
        this.properties = properties;
        this.body = body;
    }

    public String getId() {
        return id;
    }

    public PushMessageRange getRange() {
        return range;
    }

    public PushMessageType getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public ZonedDateTime getCreateTime() {
        return createTime;
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Untyped payload; the caller casts it to whatever type the sender used.
     */
    public Object getBody() {
        return body;
    }
}
