/*
 * Feeds hand-built SIP messages straight to RequestDelegate and ResponseDelegate, with a null
 * transaction and dialog, and records what they dispatch through the EntityEventDispatcher
 * singleton. Each request goes from the parent URI to the child URI. A PIDF body lists the child
 * as the presentity and bob as its one tuple; the SDP body names bob as origin. The tests fix
 * which EventType each method produces and which URIs become source and target. They also check
 * that ACK dispatches nothing while OPTIONS is refused.
 */
package jp.ac.tordedor.ec.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.address.SipURI;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityEvent.EventType;
import jp.ac.tordedor.ec.entity.EntityEventDispatcher;
import jp.ac.tordedor.ec.entity.EntityImpl;

import org.junit.Before;
import org.junit.Test;

/**
 * Requests and responses handed to the delegates as DefaultListener hands them, SipCore not
 * started: the events that they dispatch.
 */
public class RoutingTest {
	private static final String CHILD = "sip:node@127.0.0.1:5070", PARENT = "sip:top@127.0.0.1:5060";
	/**
	 * The entity attribute is the child node and the single tuple's contact is bob, so the
	 * document yields two entities in that order.
	 */
	private static final String PIDF = "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + CHILD
			+ "\"><tuple id=\"bob\"><status><basic>open</basic></status><contact>sip:bob@127.0.0.1:5070"
			+ "</contact></tuple></presence>";
	/**
	 * Minimal SDP whose origin user is bob; the tests look for "o=bob", or "o=carol" after
	 * replacement.
	 */
	private static final String SDP = "v=0\r\no=bob 0 0 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n";
	/**
	 * Filled by the listener from every delegate and cleared before each test.
	 */
	private static final List<EntityEvent> events = new ArrayList<EntityEvent>();
	private static MessageFactory messages;
	private static RequestDelegate delegate;

	static {
		// Registered in a static block, so the shared dispatcher gets one listener per class load
		// however many tests run.
		EntityEventDispatcher.getInstance().addEntityListener(new EntityImpl() {
			public void addedNewEntity(EntityEvent e) { events.add(e); }
			public void receiveMessage(EntityEvent e) { events.add(e); }
			public net.sourceforge.jsdp.SessionDescription receiveOffer(EntityEvent e) { events.add(e); return null; }
			public void receiveAnswer(EntityEvent e) { events.add(e); }
			public void receiveBye(EntityEvent e) { events.add(e); }
			public void receiveAck(EntityEvent e) { events.add(e); }
		});
	}

	@Before
	public void setUp() throws Exception {
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		messages = factory.createMessageFactory();
		// A new delegate for each test, so each test starts with its own.
		delegate = new RequestDelegate();
		events.clear();
	}

	private static Request request(String method, String type, String body) throws Exception {
		// Content-Length is body.length(), a count of chars, which equals the byte count here
		// because every body is ASCII.
		return messages.createRequest(method + " " + CHILD + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK1\r\nFrom: <" + PARENT + ">;tag=1\r\n"
				+ "To: <" + CHILD + ">\r\nCall-ID: 1@127.0.0.1\r\nCSeq: 1 " + method + "\r\nMax-Forwards: 70\r\n"
				+ "Contact: <" + PARENT + ">\r\nExpires: 60\r\n"
				+ (body == null ? "Content-Length: 0\r\n\r\n"
						: "Content-Type: " + type + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body));
	}

	/**
	 * Requires the delegate to accept the request and dispatch exactly one event, then takes that
	 * event off the list.
	 */
	private static EntityEvent route(String method, String type, String body) throws Exception {
		assertTrue(delegate.forward(new RequestEvent(new Object(), null, null, request(method, type, body))));
		assertEquals(1, events.size());
		return events.remove(0);
	}

	private static String uri(Object entity) {
		return ((Entity) entity).getURI().toString();
	}

	@Test
	public void presenceRequestsDispatchTheEntitiesOfTheirPIDF() throws Exception {
		EntityEvent register = route(Request.REGISTER, null, null);
		assertEquals(EventType.REGISTER, register.getEventType());
		// The REGISTER's source is an entity for the sending parent, marked non-local.
		assertEquals(PARENT, uri(register.getSource()));
		assertFalse(((Entity) register.getSource()).isLocal());
		Request bare = request(Request.REGISTER, null, null);
		// Without an Expires header the REGISTER is still accepted and dispatched.
		bare.removeHeader(ExpiresHeader.NAME);
		assertTrue(delegate.forward(new RequestEvent(new Object(), null, null, bare)));
		assertEquals(EventType.REGISTER, events.remove(0).getEventType());

		for (String method : new String[] { Request.SUBSCRIBE, Request.NOTIFY, Request.MESSAGE }) {
			EntityEvent e = route(method, "application/pidf+xml", PIDF);
			// SUBSCRIBE and NOTIFY map to the event types of the same name, while MESSAGE with a
			// PIDF body becomes ADD.
			assertEquals(method.equals(Request.MESSAGE) ? EventType.ADD : EventType.valueOf(method), e.getEventType());
			Entity[] entities = (Entity[]) e.getSource();
			assertEquals(CHILD, uri(entities[0]));
			assertEquals("sip:bob@127.0.0.1:5070", uri(entities[1]));
			// From holds the sending parent, and the PIDF text is passed through unchanged as the
			// message.
			assertEquals(PARENT, e.getFrom().toString());
			assertEquals(PIDF, e.getMessage());
		}
	}

	@Test
	public void textMessageGoesToTheEntityOfTheToURI() throws Exception {
		EntityEvent e = route(Request.MESSAGE, "text/plain", "hello");
		assertEquals(EventType.MESSAGE, e.getEventType());
		assertEquals("hello", e.getMessage());
		// A plain-text MESSAGE is addressed rather than broadcast: the target is the child and the
		// source the parent.
		assertFalse(e.isBroadcast());
		assertEquals(CHILD, uri(e.getTarget()));
		assertEquals(PARENT, uri(e.getSource()));
	}

	@Test
	public void inviteAndByeGoToTheEntityOfTheToURI() throws Exception {
		EntityEvent offer = route(Request.INVITE, "application/sdp", SDP);
		assertEquals(EventType.OFFER, offer.getEventType());
		// The SDP body is parsed into the session description, and the original INVITE stays
		// attached to the event.
		assertTrue(offer.getSessionDescription().toString().contains("o=bob"));
		assertEquals(CHILD, uri(offer.getTarget()));
		assertEquals(PARENT, uri(offer.getSource()));
		assertEquals(Request.INVITE, offer.getRequest().getMethod());

		// BYE carries no body and still targets the child.
		EntityEvent bye = route(Request.BYE, null, null);
		assertEquals(EventType.BYE, bye.getEventType());
		assertEquals(CHILD, uri(bye.getTarget()));
	}

	@Test
	public void ackNeedsNothingAndOtherMethodsAreRefused() throws Exception {
		// ACK is accepted with nothing dispatched; OPTIONS is not handled, so forward returns
		// false.
		assertTrue(delegate.forward(new RequestEvent(new Object(), null, null, request(Request.ACK, null, null))));
		assertFalse(delegate.forward(new RequestEvent(new Object(), null, null, request(Request.OPTIONS, null, null))));
		assertTrue(events.isEmpty());
	}

	@Test
	public void okToInviteBringsTheAnswerThenTheAck() throws Exception {
		// The 200 OK copies the INVITE's From (PARENT) and To (CHILD); its SDP names carol as
		// origin.
		Response ok = messages.createResponse(Response.OK, request(Request.INVITE, "application/sdp", SDP));
		ok.setContent(SDP.replace("bob", "carol"),
				SipFactory.getInstance().createHeaderFactory().createContentTypeHeader("application", "sdp"));
		assertTrue(new ResponseDelegate().forward(new ResponseEvent(new Object(), null, null, ok)));

		// One response yields two events, ANSWER first and then ACK.
		assertEquals(2, events.size());
		EntityEvent answer = events.get(0), ack = events.get(1);
		assertEquals(EventType.ANSWER, answer.getEventType());
		assertTrue(answer.getSessionDescription().toString().contains("o=carol"));
		// The answer runs back the other way: its target is the From side (PARENT) and its source
		// the To side (CHILD).
		assertEquals(PARENT, uri(answer.getTarget()));
		assertEquals(CHILD, uri(answer.getSource()));
		assertEquals(EventType.ACK, ack.getEventType());
		// The ACK targets the child, the side that answered.
		assertEquals(CHILD, uri(ack.getTarget()));
	}
}
