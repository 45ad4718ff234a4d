/*
 * Process-wide singleton that fans each event out to every registered listener in registration
 * order, picking the callback from the event's type. Registration is synchronized, while dispatch
 * runs on the caller's thread.
 */
package jp.ac.tordedor.ec.entity;

import java.util.List;
import java.util.Vector;

import jp.ac.tordedor.ec.EventDispatcher;

public class EntityEventDispatcher implements EventDispatcher{
	
	private static EntityEventDispatcher instance = new EntityEventDispatcher();
	
	private List<EntityListener> listeners = new Vector<EntityListener>();
	
	private EntityEventDispatcher(){
		
	}
	
	public static EntityEventDispatcher getInstance(){ return instance; }
	
	public synchronized void addEntityListener(EntityListener listener){ listeners.add(listener); }
	
	public void dispatchEvent(EntityEvent evt){
		
		for(EntityListener listener : listeners ){
			
			// The type is read again for each listener, so a listener that changes it affects
			// those after it. LOCATION, INIT, IMAGE and any other unlisted type go to
			// receiveMessage.
			switch(evt.getEventType()){
			
					case MESSAGE : 
						
						listener.receiveMessage(evt); 
						
						break;

					case OFFER	 : 
												
						listener.receiveOffer(evt);
						
						break;
					
					case ANSWER	 : 
						
						listener.receiveAnswer(evt);
						
						break;
					
					case BYE     : 
						
						listener.receiveBye(evt);
						
						break;
					
					case ACK	 : 
						
						listener.receiveAck(evt);
						
						break;
											
					case ADD	 :
					case REGISTER: 
					
						listener.addedNewEntity(evt);
					
						break;
						
					case SUBSCRIBE :
					case NOTIFY :
						
						listener.addedNewEntity(evt);
					
						break;
						
					case REMOVE : 
						
						listener.removedEntity(evt);
						
						break;

					default : listener.receiveMessage(evt); break;
										
			}
						
		}
				
	}

}
