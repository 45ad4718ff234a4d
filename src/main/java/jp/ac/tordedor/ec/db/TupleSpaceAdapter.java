package jp.ac.tordedor.ec.db;

import java.sql.SQLException;

import jp.ac.tordedor.ec.EventDispatcher;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityEventDispatcher;
import jp.ac.tordedor.ec.entity.EntityListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The dispatcher most code holds: it writes each event as a tuple when a database is set, then
 * hands it to EntityEventDispatcher, whose listeners are the only ones.
 */
public class TupleSpaceAdapter implements EventDispatcher {
	private static Log logger = LogFactory.getLog(TupleSpaceAdapter.class);
	private static TupleSpaceAdapter instance = new TupleSpaceAdapter();
	private DatabaseConnector con;

	private TupleSpaceAdapter() {
	}

	public static TupleSpaceAdapter getInstance() {
		return instance;
	}

	public void setDatabaseConnector(DatabaseConnector con) {
		this.con = con;
	}

	public void addEntityListener(EntityListener listener) {
		EntityEventDispatcher.getInstance().addEntityListener(listener);
	}

	/**
	 * The tuple is written before any listener runs, and a failed write is only logged, so
	 * listeners get the event with or without the database.
	 */
	public void dispatchEvent(EntityEvent evt) {
		if (con != null) {
			try {
				EntityListener target = evt.getTarget();
				// A broadcast has no target and is stored as NULL.
				con.insertTuple(evt.getEventType().toString(), sourceOf(evt.getSource()),
						target == null ? null : String.valueOf(target.getURI()), evt.getMessage());
			} catch (SQLException e) {
				logger.warn("Error while writing the tuple of " + evt, e);
			}
		}
		EntityEventDispatcher.getInstance().dispatchEvent(evt);
	}

	/**
	 * The URI of the source, or the URIs of a source that is an array of entities, joined by commas.
	 */
	private static String sourceOf(Object source) {
		// A null source is stored as the text "null", and an empty array as an empty string.
		if (source instanceof EntityListener)
			return String.valueOf(((EntityListener) source).getURI());
		if (!(source instanceof Entity[]))
			return String.valueOf(source);
		// Example: two entities with URIs sip:a@h and sip:b@h give "sip:a@h,sip:b@h".
		StringBuilder sb = new StringBuilder();
		for (Entity e : (Entity[]) source) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(e.getURI());
		}
		return sb.toString();
	}
}
