/*
 * Contract for a node in the entity tree that sends offers, messages and BYE to other listeners
 * and carries a type, tuple id, priority, location and liveness flag.
 */
package jp.ac.tordedor.ec.entity;

import jp.ac.tordedor.ec.Location;
import jp.ac.tordedor.ec.TreeNode;

import net.sourceforge.jsdp.SessionDescription;

/**
 * EntityContainer内のノード
 *   (AbstractEntity){Entity,EntityContainer}
 *                            
 */
public interface Entity extends TreeNode,EntityListener {
	
	/**
	 * The boolean result reports whether the offer was sent.
	 */
	public boolean sendOffer(SessionDescription sdp,Entity dest);
	
	public boolean sendOffer(Entity dest);
		
	public void  sendMessage(String message);
	
	public void sendMessage(String message,String priority);
	
	public void sendMessage(String message,EntityListener dest);
			
	public boolean sendBye(EntityListener dest);
	
	public EntityType getEntityType();
	
	public void setEntityType(EntityType entityType);
	
	public EntityContainer getContainer();
	
	public void setTupleId(String tupleId);
	
	public String getTupleId();
	
	public void setPriority(float priority);
	
	public float getPriority();
	
	public String getDescription();
		
	public void setLocal(boolean local);
	
	public Location getLocation();
	
	public void setLocation(Location location);
	
	public void setAlive(boolean alive);
	
	public boolean isAlive();
}
