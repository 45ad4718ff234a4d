/*
 * A base entity that is both a node under an EntityContainer and a listener of events. Every send
 * method wraps its arguments in an EntityEvent and hands it to the TupleSpaceAdapter singleton.
 * The adapter records the event and passes it on. Of the receive callbacks, only receiveMessage
 * does anything by default (it logs), and receiveOffer declines with null. When a SIP URI is set,
 * identity is by its text, so an EntityImpl built from a received header equals any listener whose
 * URI prints the same.
 */
package jp.ac.tordedor.ec.entity;

import javax.sip.address.SipURI;

import jp.ac.tordedor.ec.EventDispatcher;
import jp.ac.tordedor.ec.Location;
import jp.ac.tordedor.ec.TreeNodeImpl;
import jp.ac.tordedor.ec.db.TupleSpaceAdapter;

import net.sourceforge.jsdp.SDPFactory;
import net.sourceforge.jsdp.SDPParseException;
import net.sourceforge.jsdp.SessionDescription;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A plain entity: it sends its events through TupleSpaceAdapter and logs the messages it gets.
 * Subclasses override the receive methods they need; receiveOffer answers with their SDP.
 */
public class EntityImpl extends TreeNodeImpl implements Entity {

	private static Log logger = LogFactory.getLog(EntityImpl.class);

	private SipURI uri;
	private EntityType entityType = EntityType.ENTITY;
	private String tupleId;
	private float priority;
	private String description;
	private Location location;
	/**
	 * Defaults to true. PIDFParserImpl sets it to false for entities learned from another node's
	 * presence.
	 */
	private boolean local = true;
	/**
	 * PIDFFactoryImpl marks this entity's tuple open only while this flag and the container's flag
	 * are both true.
	 */
	protected boolean alive = true;

	public EntityImpl() {
	}

	public EntityImpl(SipURI uri) {
		setURI(uri);
	}

	public EntityImpl(EntityContainer parent) {
		super(parent);
	}

	public boolean sendOffer(SessionDescription sdp, Entity dest) {
		dispatch(new EntityEvent(sdp, dest, this));
		return true;
	}

	/**
	 * Offers a minimal session of this entity, addressed to the host of its URI.
	 */
	public boolean sendOffer(Entity dest) {
		// The URI must be set before this overload is called, since the host is taken from it.
		String host = uri.getHost();
		try {
			// The SDP has version, origin, session name, connection and timing lines, and no media
			// line. For example, name carol on host h gives the origin line o=carol 0 0 IN IP4 h.
			SessionDescription sdp = SDPFactory.parseSessionDescription("v=0\r\no=" + getName()
					+ " 0 0 IN IP4 " + host + "\r\ns=-\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n");
			return sendOffer(sdp, dest);
		} catch (SDPParseException e) {
			logger.warn("Cannot make an offer of " + uri, e);
			return false;
		}
	}

	public void sendMessage(String message) {
		// A null target marks the event as a broadcast.
		dispatch(new EntityEvent(message, null, this));
	}

	/**
	 * An EntityEvent has no field for a priority, so the message goes out as a broadcast.
	 */
	public void sendMessage(String message, String priority) {
		sendMessage(message);
	}

	public void sendMessage(String message, EntityListener dest) {
		dispatch(new EntityEvent(message, dest, this));
	}

	public boolean sendBye(EntityListener dest) {
		// The argument order differs from the message events: target first, then source, then the
		// type.
		dispatch(new EntityEvent(dest, this, EntityEvent.EventType.BYE));
		return true;
	}

	private void dispatch(EntityEvent evt) {
		// The singleton is looked up on each call, so every send goes through the same adapter.
		EventDispatcher dispatcher = TupleSpaceAdapter.getInstance();
		dispatcher.dispatchEvent(evt);
	}

	public void receiveMessage(EntityEvent evt) {
		logger.info(uri + " received message :" + evt.getMessage());
	}

	public SessionDescription receiveOffer(EntityEvent evt) {
		return null;
	}

	public void addedNewEntity(EntityEvent evt) {
	}

	public void removedEntity(EntityEvent evt) {
	}

	public void receiveAnswer(EntityEvent evt) {
	}

	public void receiveBye(EntityEvent evt) {
	}

	public void receiveAck(EntityEvent evt) {
	}

	public SipURI getURI() {
		return uri;
	}

	public void setURI(SipURI uri) {
		this.uri = uri;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	public EntityContainer getContainer() {
		return (EntityContainer) getParent();
	}

	public void setTupleId(String tupleId) {
		this.tupleId = tupleId;
	}

	public String getTupleId() {
		return tupleId;
	}

	public void setPriority(float priority) {
		this.priority = priority;
	}

	public float getPriority() {
		return priority;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	public boolean isAlive() {
		return alive;
	}

	/**
	 * URIが同じリスナーなら等しいとみなす; without a URI, TreeNodeImpl's rule holds.
	 */
	public boolean equals(Object obj) {
		// With no URI, equality falls back to TreeNodeImpl, and hashCode below falls back to the
		// fully qualified name.
		if (uri == null)
			return super.equals(obj);
		if (obj instanceof EntityListener) {
			SipURI other = ((EntityListener) obj).getURI();
			// URIs are compared by their text, so two different SipURI objects with the same text
			// are equal. A listener with no URI never equals an entity that has one.
			return other != null && other.toString().equals(uri.toString());
		}
		// Objects that are not listeners never equal an entity with a URI.
		return false;
	}

	public int hashCode() {
		// Hashing the URI text matches the text comparison in equals.
		return (uri != null) ? uri.toString().hashCode() : getFullyQualifiedName().hashCode();
	}

	public String toString() {
		// Prints "null" when no URI is set.
		return String.valueOf(uri);
	}
}
