/*
 * Checks the query parameters of each packet type with consent allowed. It covers events with and
 * without a member ID, the three course calls, and orders with a total and line JSON. It also
 * checks that EconomyMode sends only the first successful track and that a stored stop status
 * blocks all sends.
 */
package jp.privavio.tracking.sp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import jp.privavio.tracking.sp.android.entity.PrivaVioOrderDetail;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public class PacketTest extends SdkTestSupport {

	@Before
	public void allow() {
		consent("allow");
	}

	@Test
	public void eventIsSentWithAndWithoutMemberId() throws Exception {
		PrivaVioConnector.event(app, "signup", "member-1");
		Map<String, String> packet = next("event").params;
		assertEquals(ACCESS_CODE, packet.get("accessCode"));
		assertEquals("custom", packet.get("eventType"));
		assertEquals("signup", packet.get("eventCode"));
		assertEquals("member-1", packet.get("memberId"));

		PrivaVioConnector.event(app, "tutorial");
		packet = next("event").params;
		assertEquals("tutorial", packet.get("eventCode"));
		// A missing member ID is sent as an empty value rather than being left out.
		assertEquals("", packet.get("memberId"));
	}

	@Test
	public void courseCallsSendTheirEventTypes() throws Exception {
		PrivaVioConnector.addCourse(app, "gold", "m1");
		assertCourse(next("course").params, "courseAdd");
		PrivaVioConnector.changeCourse(app, "gold", "m1");
		assertCourse(next("course").params, "courseChange");
		PrivaVioConnector.removeCourse(app, "gold", "m1");
		assertCourse(next("course").params, "courseRemove");
	}

	private static void assertCourse(Map<String, String> packet, String eventType) {
		assertEquals(eventType, packet.get("eventType"));
		assertEquals("gold", packet.get("eventCode"));
		assertEquals("m1", packet.get("memberId"));
	}

	@Test
	public void orderSendsTotalAndLines() throws Exception {
		// The total of 1300 equals 500 × 2 plus 300 × 1, but only the sent total is checked; A&1
		// shows that the detail survives URL encoding.
		PrivaVioConnector.order(app, "o-1", 1300, "m1", new PrivaVioOrderDetail().add("A&1", 500, 2).add("B", 300, 1));
		Map<String, String> packet = next("order").params;
		assertEquals("itemOrder", packet.get("eventType"));
		assertEquals("o-1", packet.get("eventCode"));
		assertEquals("1300", packet.get("total"));
		// The od value is JSON text and parses back into the two added objects in the order they
		// were added.
		JSONArray lines = new JSONArray(packet.get("od"));
		assertEquals(2, lines.length());
		assertEquals("A&1", lines.getJSONObject(0).getString("itemCode"));
		assertEquals(500, lines.getJSONObject(0).getInt("price"));
		assertEquals(2, lines.getJSONObject(0).getInt("quantity"));
		assertEquals("B", lines.getJSONObject(1).getString("itemCode"));
	}

	@Test
	public void economyModeSendsOnlyTheFirstTrack() throws Exception {
		metaData("EconomyMode", "true");
		PrivaVioConnector.track(app);
		next("status");
		next("track");
		// the flag is stored once the server has answered
		for (int i = 0; i < 100 && !MetaDataProxy.getPreferences(app).getBoolean(Rest.TRACK_FLG, false); i++) {
			Thread.sleep(20);
		}
		nextDay();
		PrivaVioConnector.track(app);
		// The next day still asks for status, but with the flag stored, no track follows.
		next("status");
		assertNothingSent();
	}

	@Test
	public void economyModeSendsTheFirstTrackAgainWhenItFailed() throws Exception {
		metaData("EconomyMode", "true");
		metaData("AccessCode", "7654321");
		// With a different access code, Rest.track sends and then throws. Because the next valid
		// call sends track again, the failed first track does not count as the first track.
		assertThrows(RuntimeException.class, () -> new Rest(app).track());
		next("track");
		metaData("AccessCode", ACCESS_CODE);
		new Rest(app).track();
		next("track");
	}

	@Test
	public void storedStopStatusSendsNothing() throws Exception {
		// The server answers stop with adMethod 0, and once that is stored, even events send
		// nothing.
		serverApp("stop", 0);
		PrivaVioConnector.track(app);
		next("status");
		assertNothingSent();
		PrivaVioConnector.event(app, "signup");
		assertNothingSent();
	}
}
