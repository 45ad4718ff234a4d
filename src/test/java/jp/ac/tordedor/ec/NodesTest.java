package jp.ac.tordedor.ec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.sip.SipCore;

import org.junit.Test;

/**
 * Two nodes on loopback: this JVM is the parent, AnsweringNode the child in its own JVM.
 */
public class NodesTest {

	private static Entity find(EntityCollaborator ec, String uri) {
		for (Entity e : ec.getEntities())
			if (e.getURI().toString().equals(uri))
				return e;
		return null;
	}

	@Test(timeout = 120000)
	public void presenceMessagesSessionAndExpiry() throws Exception {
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
			// the parent's 200 to each NOTIFY kept the child's subscription alive
			assertFalse(child.output().contains("Expires out, remove Parent"));
		} finally {
			child.stop();
		}
		// without its NOTIFY the child expires: the parent drops its entities
		for (int i = 0; i < 400 && find(ec, "sip:carol@127.0.0.1:5093") != null; i++)
			Thread.sleep(100);
		assertNull(find(ec, "sip:carol@127.0.0.1:5093"));
	}
}
