/*
 * Checks that PushMessageBuilder copies each value passed to its chained setters into the built
 * PushMessage.
 */
package kd.bos.dataentity.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class PushMessageBuilderTest {

	@Test
	void buildsMessageWithItsFields() {
		ZonedDateTime now = ZonedDateTime.now();
		PushMessage msg = PushMessageBuilder.create().id("m1").range(PushMessageRange.Session).from("u1").to("u2")
				.createTime(now).addProperty("k", "v").body("hello").build();

		assertEquals("m1", msg.getId());
		assertEquals(PushMessageRange.Session, msg.getRange());
		// type is never set on the builder, so FormCommand is its default.
		assertEquals(PushMessageType.FormCommand, msg.getType());
		assertEquals("u1", msg.getFrom());
		assertEquals("u2", msg.getTo());
		assertEquals(now, msg.getCreateTime());
		assertEquals("v", msg.getProperties().get("k"));
		assertEquals("hello", msg.getBody());
	}
}
