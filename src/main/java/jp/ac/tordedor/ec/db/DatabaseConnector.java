/*
 * Holds one JDBC connection that is opened on first use, and writes each dispatched event as one
 * row of the tuples table. The public static settings must be filled in before the first
 * getInstance, because the private constructor reads them only once. Changing them afterwards
 * leaves the open connection as it is. hasTables lets a caller decide whether createNewTable is
 * needed before insertTuple writes rows.
 */
package jp.ac.tordedor.ec.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * The connection to the database that keeps the events as tuples, one row an event. Main sets the
 * static settings from container.properties before getInstance.
 */
public class DatabaseConnector {
	public static String driver_name;
	public static String db_location;
	public static String catalog;
	public static String user;
	public static String pass;

	private static final String TABLE = "tuples";
	private static DatabaseConnector instance;
	private Connection connection;

	private DatabaseConnector() throws ClassNotFoundException, SQLException {
		// Loading the driver class by name registers it with DriverManager, for drivers that need
		// this step.
		Class.forName(driver_name);
		connection = DriverManager.getConnection(db_location, user, pass);
		// A null or empty catalog keeps the connection's default catalog.
		if (catalog != null && !catalog.equals(""))
			connection.setCatalog(catalog);
	}

	public static synchronized DatabaseConnector getInstance()
			throws ClassNotFoundException, SQLException {
		// Because the method is synchronized, concurrent first calls open only one connection. If
		// the constructor fails, instance stays null and the next call tries again.
		if (instance == null)
			instance = new DatabaseConnector();
		return instance;
	}

	public boolean hasTables() throws SQLException {
		ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), null, null,
				new String[] { "TABLE" });
		try {
			while (rs.next()) {
				// The name is compared ignoring case, because a database may report it as TUPLES
				// or tuples.
				if (rs.getString("TABLE_NAME").equalsIgnoreCase(TABLE))
					return true;
			}
			return false;
		} finally {
			// The metadata cursor is closed in finally, so it is released even on the early return
			// from inside the loop.
			rs.close();
		}
	}

	public void createNewTable() throws SQLException {
		Statement st = connection.createStatement();
		try {
			// event_time is filled by insertTuple from this process's clock, not by a column
			// default.
			st.executeUpdate("CREATE TABLE " + TABLE + " (event_type VARCHAR(16), source_uri VARCHAR(4000),"
					+ " target_uri VARCHAR(1024), message VARCHAR(8000), event_time TIMESTAMP)");
		} finally {
			st.close();
		}
	}

	/**
	 * It is synchronized because every dispatching thread shares the one Connection, so each
	 * insert runs alone.
	 */
	public synchronized void insertTuple(String type, String source, String target, String message)
			throws SQLException {
		PreparedStatement st = connection.prepareStatement("INSERT INTO " + TABLE
				+ " (event_type, source_uri, target_uri, message, event_time) VALUES (?, ?, ?, ?, ?)");
		try {
			st.setString(1, type);
			st.setString(2, source);
			st.setString(3, target);
			st.setString(4, message);
			st.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			st.executeUpdate();
		} finally {
			st.close();
		}
	}
}
