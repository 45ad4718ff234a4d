package jp.ac.tordedor.ec.entity;

import java.util.EventListener;

import javax.sip.address.SipURI;

import net.sourceforge.jsdp.SessionDescription;

/**
 * Receives the events that EntityEventDispatcher hands out, one callback for each kind of event.
 */
public interface EntityListener extends EventListener {

	public void addedNewEntity(EntityEvent evt);

	public void removedEntity(EntityEvent evt);

	public void receiveMessage(EntityEvent evt);

	/**
	 * Returns the answer to the offer, or null when no session is accepted.
	 */
	public SessionDescription receiveOffer(EntityEvent evt);

	public void receiveAnswer(EntityEvent evt);

	public void receiveBye(EntityEvent evt);

	public void receiveAck(EntityEvent evt);

	/**
	 * EntityImpl's equality and hash rest on the text of this URI.
	 */
	public SipURI getURI();

	public void setURI(SipURI uri);

	/**
	 * EntityImpl answers true unless setLocal(false); PIDFParserImpl sets false on entities of a
	 * remote presence.
	 */
	public boolean isLocal();
}
