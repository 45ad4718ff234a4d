/*
 * Carries one entity event: the source (held by EventObject), an optional target listener, a type,
 * and payload fields for text, a session description and a SIP request. Each constructor fixes a
 * default type from its arguments, and setEventType can change it afterwards. Dispatchers and
 * listeners choose their callback from that type.
 */
package jp.ac.tordedor.ec.entity;

import java.util.EventObject;

import javax.sip.address.SipURI;
import javax.sip.message.Request;

import net.sourceforge.jsdp.SessionDescription;

public class EntityEvent extends EventObject {

	private static final long serialVersionUID = -5024101656766992758L;

	/**
	 * Listeners switch on these values. Types without a dedicated callback end in receiveMessage
	 * when sent through EntityEventDispatcher.
	 */
	public enum EventType { MESSAGE, LOCATION, INIT , REGISTER, OFFER, ADD, ANSWER,IMAGE,BYE,SUBSCRIBE,NOTIFY,ACK,REMOVE };
	
	private SessionDescription sdp;
		
	private EntityListener target;

	private Request request;

	private String message;
		
	private EventType type;
	
	/**
	 * Set only by the message constructor when the target is null, or through setBroadcast.
	 */
	private boolean broadcast = false;
		
	private SipURI from;
	
	/**
	 * EventObject rejects a null source with IllegalArgumentException, so every constructor needs
	 * a non-null source.
	 */
	public EntityEvent(EntityContainer container){
					
		super(container);
	
		type = EventType.REGISTER;
	
	}
	
	/**
	 * The array itself becomes the source, which is how receivers read it back.
	 */
	public EntityEvent(Entity[] entities){
		
		super(entities);
		
		type = EventType.NOTIFY;
		
	}
	
	public EntityEvent(EntityListener target,Entity source,EventType type ){ this("",target,source,type); }
	
	public EntityEvent(String message,EntityListener target,Entity source ,EventType type ){
		
		super(source);
		
		this.message = message;
		
		this.target	 = target;
		
		this.type 	 = type;
		
	}
	
	/**
	 * A null target marks the message as a broadcast.
	 */
	public EntityEvent(String message,EntityListener target,Entity source){
		
		super(source);
		
		this.message = message;
		
		this.target  = target;
		
		if( target == null )
			broadcast = true;
		
		type = EventType.MESSAGE;
		
	}
	
	/**
	 * Reuses the message constructor with an empty message, so a null target also makes an offer a
	 * broadcast, then overrides the type to OFFER.
	 */
	public EntityEvent(SessionDescription sdp,EntityListener target, Entity source){
	
		this("",target,source);
		
		type = EventType.OFFER;
		
		this.sdp = sdp;
		
	}
	
	public EntityListener getTarget(){ return target; }
		
	public String getMessage(){ return message; }

	public void setMessage(String message){ this.message = message; }

	public SessionDescription getSessionDescription(){ return sdp; }

	public EventType getEventType(){ return type; }

	public void setEventType(EventType eventType){ this.type = eventType; }
	
	public Request getRequest(){ return request; }
	
	public void setRequest(Request req){ this.request = req; }

	public boolean isBroadcast() {
		return broadcast;
	}

	public void setBroadcast(boolean broadcast) {
		this.broadcast = broadcast;
	}
	
	public String toString(){
		
		return "Target :" + target + ", Type :" + type.toString() ;
	
	}

	public void setFrom(SipURI fromUri) {

		from = fromUri;
		
	}

	public SipURI getFrom() {

		return from;
		
	}

	
}
