/*
 * Checks that PIDF data built from a local entity container survives a trip through UTF-8 text and
 * the parser. It also checks that the parsed data rebuilds a non-local container with the same
 * children, names, descriptions and priorities. A container set not alive must yield children that
 * are not alive, and XML that is not PIDF must be rejected.
 */
package jp.ac.tordedor.ec.sip.pidf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import jp.ac.tordedor.ec.TreeNode;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.sip.SipCore;

import org.junit.Test;

public class PIDFTest {

	/**
	 * Each child's name equals its URI user part, such as "alice". Its description holds an
	 * ampersand, so the text round trip must carry an XML-escaped character.
	 */
	private static EntityContainerImpl container() {
		SipCore core = SipCore.getInstance();
		EntityContainerImpl con = new EntityContainerImpl(core.createURI("sip:node@127.0.0.1:5060"));
		for (String name : new String[] { "alice", "bob" }) {
			EntityImpl e = new EntityImpl(core.createURI("sip:" + name + "@127.0.0.1:5060"));
			e.setName(name);
			e.setDescription(name + " & co");
			e.setPriority(0.5f);
			con.addChild(e);
		}
		return con;
	}

	private static PIDFData roundTrip(PIDFData data) throws Exception {
		return PIDFParserImpl.getInstance().parse(data.toString().getBytes("UTF-8"));
	}

	@Test
	public void containerParsedBackHasTheSameEntities() throws Exception {
		PIDFData data = new PIDFFactoryImpl(container()).createPIDF();
		// The data parsed back must equal the data built locally.
		assertEquals(data, roundTrip(data));

		EntityContainer remote = PIDFParserImpl.getInstance().makeEntityContainerFromPIDF(roundTrip(data));
		assertEquals("sip:node@127.0.0.1:5060", remote.getURI().toString());
		assertFalse(remote.isLocal());
		Set<String> uris = new HashSet<String>();
		for (TreeNode node : remote.getChildNodes()) {
			Entity e = (Entity) node;
			uris.add(e.getURI().toString());
			assertEquals(e.getURI().getUser(), e.getName());
			// The tuple id is expected to equal the name, such as "bob".
			assertEquals(e.getName(), e.getTupleId());
			assertEquals(e.getName() + " & co", e.getDescription());
			// A delta of zero asks for an exact match, which 0.5f allows because it is exactly
			// representable.
			assertEquals(0.5f, e.getPriority(), 0);
			assertTrue(e.isAlive());
			assertFalse(e.isLocal());
		}
		assertEquals(new HashSet<String>(java.util.Arrays.asList("sip:alice@127.0.0.1:5060",
				"sip:bob@127.0.0.1:5060")), uris);
	}

	@Test
	public void expiredContainerClosesItsTuples() throws Exception {
		EntityContainerImpl con = container();
		// Aliveness must be set before createPIDF reads the container.
		con.setAlive(false);
		for (TreeNode node : PIDFParserImpl.getInstance().makeEntityContainerFromPIDF(
				roundTrip(new PIDFFactoryImpl(con).createPIDF())).getChildNodes())
			assertFalse(((Entity) node).isAlive());
	}

	@Test(expected = Exception.class)
	public void parseRejectsWhatIsNotPIDF() throws Exception {
		PIDFParserImpl.getInstance().parse("<event><data>hi</data></event>".getBytes("UTF-8"));
	}
}
