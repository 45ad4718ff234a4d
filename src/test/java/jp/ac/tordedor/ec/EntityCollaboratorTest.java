/*
 * Tests how the collaborator wires entities and plugins into its container. Entities and plugins
 * added through the port-5080 instance get URIs and one shared container. Location lookup matches
 * on the location's name, and a child removed from a container stops receiving its messages. A
 * remote entity reported no longer alive turns into a REMOVE event for local entities. The first
 * and last tests both go through EntityCollaborator.getInstance(5080), and the last also
 * dispatches through the TupleSpaceAdapter singleton.
 */
package jp.ac.tordedor.ec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.sip.SipCore;

import org.junit.Test;

public class EntityCollaboratorTest {

	/**
	 * Keeps the last event handed to removedEntity, so the last test can inspect the REMOVE it
	 * receives.
	 */
	static class Lamp extends EntityImpl {
		EntityEvent removed;

		public void removedEntity(EntityEvent e) {
			removed = e;
		}
	}

	/**
	 * Refuses to start whenever a plugin name has been set, which the first test uses to make one
	 * plugin fail; otherwise it keeps the container it was started with and records the last
	 * message text.
	 */
	static class Recorder extends EventSource {
		EntityContainer node;
		String got;

		public void receiveMessage(EntityEvent e) {
			got = e.getMessage();
		}

		public void init(EntityContainer node) throws Exception {
			if (getPluginName() != null)
				throw new Exception("cannot start " + getPluginName());
			this.node = node;
		}

		/**
		 * Delegates, so the properties variant follows the same refusal rule.
		 */
		public void init(EntityContainer node, Properties prop) throws Exception {
			init(node);
		}
	}

	@Test
	public void addsEntitiesAndPluginsToItsContainer() throws Exception {
		EntityCollaborator ec = EntityCollaborator.getInstance(5080);
		Lamp lamp = new Lamp();
		ec.addEntity(lamp);
		// The user part is the simple class name ("Lamp", later "Recorder") and the port is the
		// instance's 5080; the container itself is named localhost.
		assertEquals("sip:Lamp@127.0.0.1:5080", lamp.getURI().toString());
		assertEquals("sip:localhost@127.0.0.1:5080", lamp.getContainer().getURI().toString());
		assertTrue(ec.getEntities().contains(lamp));

		Recorder good = new Recorder();
		assertTrue(ec.addPlugin(good));
		assertEquals("sip:Recorder@127.0.0.1:5080", good.getURI().toString());
		assertSame(lamp.getContainer(), good.node);
		Recorder broken = new Recorder();
		broken.setPluginName("broken");
		// Its init throws, so addPlugin reports false and the plugin is left out of getPlugins,
		// leaving only good.
		assertFalse(ec.addPlugin(broken));
		assertEquals(Collections.singleton(good), ec.getPlugins());

		// A message without an explicit target reaches the started plugin, while the refused one
		// never gets it and its got stays null.
		lamp.sendMessage("on");
		assertEquals("on", good.got);
		assertEquals(null, broken.got);
	}

	@Test
	public void entitiesAreFoundByTheNameOfTheirLocation() {
		EntityContainerImpl con = new EntityContainerImpl();
		Location lab = new Location("lab", "35.0", "135.0");
		for (String name : new String[] { "a", "b", "c" }) {
			EntityImpl e = new EntityImpl(SipCore.getInstance().createURI(
					"sip:" + name + "@127.0.0.1:5060"));
			// Only a and b get the lab location, so c shows that an entity without a location is
			// skipped.
			if (!name.equals("c"))
				e.setLocation(lab);
			con.addEntity(e);
		}
		assertEquals(2, con.getEntitiesByLocation("lab").size());
		// An unknown location name yields an empty collection, not null.
		assertTrue(con.getEntitiesByLocation("hall").isEmpty());
	}

	@Test
	public void childNodesLeaveWhenRemovedAndCollapseByName() {
		EntityContainerImpl con = new EntityContainerImpl(SipCore.getInstance().createURI("sip:node@127.0.0.1:5060"));
		final List<String> got = new ArrayList<String>();
		EntityImpl lamp = new EntityImpl(SipCore.getInstance().createURI("sip:lamp@127.0.0.1:5060")) {
			public void receiveMessage(EntityEvent e) {
				got.add(e.getMessage());
			}
		};
		con.addEntity(lamp);
		// After removeChild the container no longer passes messages to lamp, so the untargeted
		// "on" leaves got empty.
		con.removeChild(lamp);
		assertFalse(con.getChildNodes().contains(lamp));
		con.receiveMessage(new EntityEvent("on", null, new EntityImpl()));
		assertTrue(got.isEmpty());

		TreeNodeImpl root = new TreeNodeImpl(), a = new TreeNodeImpl(root), b = new TreeNodeImpl(root);
		a.setName("a");
		// Both children carry the name "a", so adding b collapses into a single child entry.
		b.setName("a");
		root.addChild(a);
		root.addChild(b);
		assertEquals(1, root.getChildNodes().size());
	}

	@Test
	public void anEntityOfAnotherNodeThatIsNoLongerAliveIsRemoved() throws Exception {
		EntityCollaborator ec = EntityCollaborator.getInstance(5080);
		Lamp lamp = new Lamp();
		ec.addEntity(lamp);
		EntityImpl remote = new EntityImpl(SipCore.getInstance().createURI("sip:c1@127.0.0.1:5090"));
		// Non-local and on port 5090, so it stands for an entity held by another node.
		remote.setLocal(false);
		for (boolean alive : new boolean[] { true, false }) {
			// presence passed on by another node, dispatched as MessageDelegate does
			remote.setAlive(alive);
			EntityEvent e = new EntityEvent(new Entity[] { remote });
			e.setFrom(SipCore.getInstance().createURI("sip:localhost@127.0.0.1:5060"));
			e.setEventType(EntityEvent.EventType.ADD);
			TupleSpaceAdapter.getInstance().dispatchEvent(e);
			// The dispatched event itself keeps type ADD in both rounds; the removal reaches lamp
			// as a separate event.
			assertEquals(EntityEvent.EventType.ADD, e.getEventType());
		}
		// The first round (alive true) announces the remote entity, and the second (alive false)
		// makes the local lamp receive a REMOVE whose source array holds that same remote entity.
		assertEquals(EntityEvent.EventType.REMOVE, lamp.removed.getEventType());
		assertSame(remote, ((Entity[]) lamp.removed.getSource())[0]);
	}
}
