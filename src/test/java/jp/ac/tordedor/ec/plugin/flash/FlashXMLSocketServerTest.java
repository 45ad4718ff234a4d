/*
 * Tests the Flash XML socket plugin end to end over loopback TCP, and its parser on its own.
 * Frames end with a zero byte in both directions. The container is registered with the
 * TupleSpaceAdapter, so an event from a client reaches the local lamp. The server is registered
 * too, so the same event goes back out to every connected client, the sender included.
 */
package jp.ac.tordedor.ec.plugin.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.sip.SipCore;

import org.junit.Test;

public class FlashXMLSocketServerTest {

	/**
	 * Reads bytes up to the zero terminator or the end of the stream, then decodes them as UTF-8.
	 */
	private static String read(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) > 0;)
			b.write(c);
		return b.toString("UTF-8");
	}

	private static void send(Socket s, String text) throws Exception {
		OutputStream out = s.getOutputStream();
		// Appends the zero byte that ends one frame.
		out.write((text + "\0").getBytes("UTF-8"));
		out.flush();
	}

	@Test(timeout = 30000)
	public void clientEventsAreBroadcastToEntitiesAndEveryClient() throws Exception {
		SipCore core = SipCore.getInstance();
		EntityContainerImpl container = new EntityContainerImpl(core.createURI("sip:node@127.0.0.1:5060"));
		final List<String> got = new CopyOnWriteArrayList<String>();
		EntityImpl lamp = new EntityImpl(core.createURI("sip:lamp@127.0.0.1:5060")) {
			public void receiveMessage(EntityEvent e) {
				got.add(e.getMessage());
			}
		};
		container.addEntity(lamp);
		TupleSpaceAdapter dispatcher = TupleSpaceAdapter.getInstance();
		// The container listens so that client events reach lamp; the server is added only after
		// init has given it its container and port.
		dispatcher.addEntityListener(container);
		FlashXMLSocketServer server = new FlashXMLSocketServer();
		Properties prop = new Properties();
		prop.setProperty("port", "5597");
		server.init(container, prop);
		dispatcher.addEntityListener(server);

		Socket a = new Socket("127.0.0.1", 5597), b = new Socket("127.0.0.1", 5597);
		// Gives the server time to accept both connections, so b is registered when the broadcast
		// goes out.
		Thread.sleep(300);
		// Not event XML, so it is dropped and the first frame each client reads is the event
		// below.
		send(a, "not an event");
		send(a, "<event><data>hello 温度</data></event>");
		// Sender a gets its own event back as well; the source is the container's URI and the time
		// consists only of digits, dots, spaces and colons.
		for (Socket s : new Socket[] { a, b })
			assertTrue(read(s).matches("<event><data>hello 温度</data><source>sip:node@127.0.0.1:5060</source>"
					+ "<time>[0-9. :]+</time></event>"));
		// The non-ASCII text survives the UTF-8 round trip on its way to the entity.
		assertEquals("[hello 温度]", got.toString());

		Socket c = new Socket("127.0.0.1", 5597);
		// A policy request is answered with a policy that allows any domain on the server's own
		// port, 5597.
		send(c, "<policy-file-request/>");
		assertEquals("<cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"5597\" /></cross-domain-policy>",
				read(c));
		// a client that leaves is closed on the server's side too
		a.shutdownOutput();
		a.setSoTimeout(5000);
		// Once a half-closes its side, the server closes its end, so a read sees end of stream
		// (-1) within the 5-second timeout.
		assertEquals(-1, a.getInputStream().read());
		for (Socket s : new Socket[] { a, b, c })
			s.close();
	}

	@Test
	public void parserTakesOnlyEventsWithData() {
		FlashXMLParserImpl parser = new FlashXMLParserImpl();
		EntityImpl source = new EntityImpl();
		parser.setEventSource(source);
		// The &amp; entity is decoded to a plain ampersand, and the parsed event is a broadcast
		// from the set source.
		EntityEvent evt = parser.parseXML("<event><data>a &amp; b</data></event>");
		assertEquals(EntityEvent.EventType.MESSAGE, evt.getEventType());
		assertEquals("a & b", evt.getMessage());
		assertTrue(evt.isBroadcast());
		assertTrue(evt.getSource() == source);
		// A missing data element, a root other than event and unclosed XML each give null.
		assertNull(parser.parseXML("<event><other>x</other></event>"));
		assertNull(parser.parseXML("<message><data>x</data></message>"));
		assertNull(parser.parseXML("<event><data>"));
	}
}
