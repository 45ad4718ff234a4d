package jp.ac.tordedor.ec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.sip.SipCore;

import org.junit.Test;

/**
 * Two nodes on loopback: this JVM is the parent, AnsweringNode the child in its own JVM.
 */
public class NodesTest {

	/**
	 * Null when this node holds no entity with that URI.
	 */
	private static Entity find(EntityCollaborator ec, String uri) {
		for (Entity e : ec.getEntities())
			if (e.getURI().toString().equals(uri))
				return e;
		return null;
	}

	/**
	 * A SUBSCRIBE by hand to the parent, in the dialog "raw", and the response to it.
	 */
	private static String subscribe(DatagramSocket s, int cseq, String toTag, String expires) throws Exception {
		String me = "sip:raw@127.0.0.1:" + s.getLocalPort();
		byte[] req = ("SUBSCRIBE sip:localhost@127.0.0.1:5092 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + s.getLocalPort()
				+ ";branch=z9hG4bKraw" + cseq + "\r\nFrom: <" + me + ">;tag=raw\r\nTo: <sip:localhost@127.0.0.1:5092>"
				+ toTag + "\r\nCall-ID: raw@127.0.0.1\r\nCSeq: " + cseq + " SUBSCRIBE\r\nMax-Forwards: 70\r\nContact: <"
				+ me + ">\r\nEvent: presence\r\n" + expires + "Content-Length: 0\r\n\r\n").getBytes("UTF-8");
		s.send(new DatagramPacket(req, req.length, InetAddress.getByName("127.0.0.1"), 5092));
		DatagramPacket res = new DatagramPacket(new byte[4096], 4096);
		s.receive(res);
		return new String(res.getData(), 0, res.getLength(), "UTF-8");
	}

	@Test(timeout = 120000)
	public void presenceMessagesSessionAndExpiry() throws Exception {
		// A 3 second default, which the first raw SUBSCRIBE below expects back as its Expires, and
		// which keeps the final expiry within the test's timeout.
		SipCore.DEFAULT_EXPIRES = 3;
		EntityCollaborator ec = EntityCollaborator.getInstance(5092);
		final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
		EntityImpl dave = new EntityImpl() {
			public void receiveAnswer(EntityEvent e) {
				answers.add(String.valueOf(e.getSessionDescription()));
			}
		};
		dave.setName("dave");
		ec.addEntity(dave);

		NodeProcess child = new NodeProcess(new File("."), Collections.<String>emptyList(),
				AnsweringNode.class.getName(), "5093", SipCore.getInstance().getURI().toString());
		try {
			// presence both ways: the parent's SUBSCRIBE, the child's NOTIFY
			child.await("Add External Entity :sip:dave@127.0.0.1:5092");
			Entity carol = null;
			// Up to 10 seconds for the child's NOTIFY to bring carol in.
			for (int i = 0; i < 100 && carol == null; i++, Thread.sleep(100))
				carol = find(ec, "sip:carol@127.0.0.1:5093");
			assertTrue(carol != null && !carol.isLocal());

			dave.sendMessage("hello carol", carol);
			child.await("carol got hello carol");

			assertTrue(dave.sendOffer(carol));
			String answer = answers.poll(10, TimeUnit.SECONDS);
			assertTrue(answer, answer.contains("o=carol"));
			dave.sendBye(carol);
			child.await("carol got BYE from sip:dave@127.0.0.1:5092");

			// a REGISTER again brings a second SUBSCRIBE: the child NOTIFYs only in the newest dialog
			EntityEvent again = new EntityEvent((EntityContainer) find(ec, "sip:localhost@127.0.0.1:5093"));
			again.setEventType(EntityEvent.EventType.REGISTER);
			TupleSpaceAdapter.getInstance().dispatchEvent(again);
			// 8 seconds is more than two 3 second periods, so a subscription left to expire would
			// show in the output.
			Thread.sleep(8000);
			// Three pieces mean "Start NotifyTask" was printed exactly twice, once for each
			// SUBSCRIBE.
			assertEquals(3, child.output().split("Start NotifyTask").length);
			// the parent's 200 to each NOTIFY kept the child's subscription alive
			assertFalse(child.output().contains("Expires out, remove Parent"));
		} finally {
			child.stop();
		}
		// a SUBSCRIBE without Expires is granted DEFAULT_EXPIRES, a refresh keeps the dialog's
		// tag, and Expires 0 is answered
		DatagramSocket raw = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		raw.setSoTimeout(5000);
		String first = subscribe(raw, 1, "", "");
		assertTrue(first, first.startsWith("SIP/2.0 200") && first.contains("Expires: 3"));
		// The tag is taken with its ";tag=" prefix so it can be sent back as it stands.
		Matcher tag = Pattern.compile("To: .*(;tag=\\w+)").matcher(first);
		assertTrue(first, tag.find());
		String refresh = subscribe(raw, 2, tag.group(1), "Expires: 60\r\n");
		assertTrue(refresh, refresh.startsWith("SIP/2.0 200") && refresh.contains(tag.group(1) + "\r\n"));
		String end = subscribe(raw, 3, tag.group(1), "Expires: 0\r\n");
		assertTrue(end, end.startsWith("SIP/2.0 200") && end.contains("Expires: 0"));
		raw.close();

		// without its NOTIFY the child expires: the parent drops its entities
		for (int i = 0; i < 400 && find(ec, "sip:carol@127.0.0.1:5093") != null; i++)
			Thread.sleep(100);
		assertNull(find(ec, "sip:carol@127.0.0.1:5093"));
	}
}
