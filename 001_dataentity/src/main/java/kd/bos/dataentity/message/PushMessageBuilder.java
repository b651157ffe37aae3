/*
 * Fluent builder for PushMessage. create() returns a fresh builder, each setter stores one field
 * and returns the same builder, and build() passes the current fields to the PushMessage
 * constructor. Range and type default to RootPage and FormCommand when unset; the other fields
 * stay null.
 */
package kd.bos.dataentity.message;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PushMessageBuilder {

    private String id;

    private PushMessageRange range = PushMessageRange.RootPage;

    private PushMessageType type = PushMessageType.FormCommand;

    private String from;

    private String to;

    private ZonedDateTime createTime;

    private Map<String, String> properties = new HashMap<>();

    private Object body;

    public static PushMessageBuilder create() {
        return new PushMessageBuilder();
    }

    public PushMessageBuilder id(String id) {
        this.id = id;
        return this;
    }

    public PushMessageBuilder range(PushMessageRange range) {
        this.range = range;
        return this;
    }

    public PushMessageBuilder type(PushMessageType type) {
        this.type = type;
        return this;
    }

    public PushMessageBuilder from(String from) {
        this.from = from;
        return this;
    }

    public PushMessageBuilder to(String to) {
        this.to = to;
        return this;
    }

    public PushMessageBuilder createTime(ZonedDateTime createTime) {
        this.createTime = createTime;
        return this;
    }

    /**
     * Replaces the map reference rather than copying entries, so later addProperty calls write
     * into the caller's map, and a null map makes addProperty throw NullPointerException.
     */
    public PushMessageBuilder setProperties(Map<String, String> properties) {
        this.properties = properties;
        return this;
    }

    public PushMessageBuilder addProperty(String key, String value) {
        this.properties.put(key, value);
        return this;
    }

    /**
     * Sets message body.
     */
    public PushMessageBuilder body(Object body) {
        this.body = body;
        return this;
    }

    /**
     * The builder is not reset, so calling build again yields another message with the same
     * fields.
     */
    public PushMessage build() {
        return new PushMessage(id, range, type, from, to, createTime, properties, body);
    }
}
