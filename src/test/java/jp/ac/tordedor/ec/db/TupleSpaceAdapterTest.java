/*
 * Checks that the TupleSpaceAdapter singleton writes a dispatched event as a row of the tuples
 * table only once a DatabaseConnector has been set. Delivery to listeners happens either way. The
 * database is H2 kept in memory under a fixed name, so the connector and the test's own JDBC
 * connections see the same tables.
 */
package jp.ac.tordedor.ec.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.sip.SipCore;

import org.junit.Test;

public class TupleSpaceAdapterTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
	 * so separate connections share one database for the life of the JVM.
	 */
	private static final String URL = "jdbc:h2:mem:tuples;DB_CLOSE_DELAY=-1";

	/**
	 * Opens a connection per call and closes it in finally, returning the current row count of
	 * tuples.
	 */
	private static int rows() throws Exception {
		Connection c = DriverManager.getConnection(URL, "sa", "");
		try {
			ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM tuples");
			rs.next();
			return rs.getInt(1);
		} finally {
			c.close();
		}
	}

	@Test
	public void eventsAreStoredAsTuplesOnlyWithAConnector() throws Exception {
		final List<String> delivered = new ArrayList<String>();
		TupleSpaceAdapter adapter = TupleSpaceAdapter.getInstance();
		adapter.addEntityListener(new EntityImpl() {
			public void receiveMessage(EntityEvent e) {
				delivered.add(e.getMessage());
			}
		});
		EntityImpl alice = new EntityImpl(SipCore.getInstance().createURI("sip:alice@127.0.0.1:5060"));
		EntityImpl bob = new EntityImpl(SipCore.getInstance().createURI("sip:bob@127.0.0.1:5060"));

		// Points the connector's static settings at the in-memory H2 database before the instance
		// is taken.
		DatabaseConnector.driver_name = "org.h2.Driver";
		DatabaseConnector.db_location = URL;
		DatabaseConnector.user = "sa";
		DatabaseConnector.pass = "";
		DatabaseConnector con = DatabaseConnector.getInstance();
		// The fresh database has no tables until createNewTable makes them.
		assertFalse(con.hasTables());
		con.createNewTable();
		assertTrue(con.hasTables());

		adapter.dispatchEvent(new EntityEvent("not stored", bob, alice));
		// No connector is set yet, so this dispatch stores nothing.
		assertEquals(0, rows());

		adapter.setDatabaseConnector(con);
		// The quote and angle brackets must come back unchanged in the message column.
		adapter.dispatchEvent(new EntityEvent("it's <me>", bob, alice));
		Connection c = DriverManager.getConnection(URL, "sa", "");
		ResultSet rs = c.createStatement().executeQuery(
				"SELECT event_type, source_uri, target_uri, message, event_time FROM tuples");
		assertTrue(rs.next());
		assertEquals("MESSAGE", rs.getString(1));
		// The source column holds the constructor's third argument (alice) and the target column
		// its second (bob).
		assertEquals("sip:alice@127.0.0.1:5060", rs.getString(2));
		assertEquals("sip:bob@127.0.0.1:5060", rs.getString(3));
		assertEquals("it's <me>", rs.getString(4));
		assertTrue(rs.getTimestamp(5) != null);
		assertFalse(rs.next());
		c.close();
		// Both events reached the listener, the one stored and the one not.
		assertEquals(2, delivered.size());
		// Clears the connector on the singleton so later tests in the same JVM don't write rows.
		adapter.setDatabaseConnector(null);
	}
}
