/*
 * Keeps, for one container node, a table from entity URI strings to listeners and routes entity
 * events through it. Events reach it through the EntityListener callbacks. Membership events
 * (REGISTER, ADD, SUBSCRIBE, NOTIFY, REMOVE) update the table and are passed down to the child
 * nodes by informToEntities. MESSAGE, OFFER, ANSWER and BYE are handed to the matching child. The
 * table and the tree's child nodes are separate collections, and the table can hold external
 * entities that are not children. When run on its own thread, the container watches for refreshes
 * and announces its own removal once they stop.
 */
package jp.ac.tordedor.ec.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sip.address.SipURI;
import javax.sip.address.URI;

import jp.ac.tordedor.ec.EventDispatcher;
import jp.ac.tordedor.ec.TreeNode;
import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.sip.SipCore;

import net.sourceforge.jsdp.SessionDescription;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EntityContainerImpl extends EntityImpl implements EntityContainer,Runnable{

	/**
	* EntityURI ならびに　EntityListener のエントリテーブル
	*/	
	protected Map<String,EntityListener> table;
	
	private static Log logger = LogFactory.getLog(EntityContainerImpl.class);
	
	/**
	 * Outgoing events from this container go to the TupleSpaceAdapter singleton; receiveOffer
	 * fetches the same instance again as an EventDispatcher.
	 */
	private TupleSpaceAdapter dispatcher = TupleSpaceAdapter.getInstance();
	
	/**
	* EntityContainerの切断を判定するためのTTL
	*/
	public int expires = SipCore.DEFAULT_EXPIRES + 10;
	/**
	* 動作状態
	*/
	private boolean running = false;
							
	/**
	 * Starts with an empty entry table and marks the node as a container; the URI, parent and name
	 * are left unset.
	 */
	public EntityContainerImpl(){
		
		this.table = new HashMap<String,EntityListener>();
		
		setEntityType(EntityType.CONTAINER);
		
	}
	
	public EntityContainerImpl(SipURI uri){ this(); setURI(uri); }

		
	/**
	 * Builds a container under container. Its table begins as a copy of the parent's entries plus
	 * the parent itself, so later changes in the parent's table are not seen here. It then
	 * dispatches ADD with the parent as target and this container as source.
	 */
	public EntityContainerImpl(String name,EntityContainer container){
				
		super(container);
		
		setName(name);
						
		this.table = new HashMap<String,EntityListener>();
		
		Map temp = container.getEntryTable();
				
		for(Object key : temp.keySet()){

			table.put((String)key, (EntityListener)temp.get(key));
		
		}
						
		addEntry(container.getURI(),container);
		
		EntityEvent evt = new EntityEvent(container,this,EntityEvent.EventType.ADD );
		
		dispatcher.dispatchEvent(evt);
					
	}

	/**
	 * Attaches e as a child and records it in the table. It then broadcasts ADD to the dispatcher,
	 * targeted at the parent container when there is one and otherwise at this container; a parent
	 * that is not an EntityContainer fails the cast.
	 */
	public void addEntity(Entity e) {
		
		super.addChild(e);
				
		addEntry(e.getURI(),e);

		EntityContainer target = (this.getParent() != null ? (EntityContainer)this.getParent() : this);
		
		if( target == null )
			return;
				
		EntityEvent evt = new EntityEvent(target,e,EntityEvent.EventType.ADD);
		
		evt.setBroadcast(true);

		dispatcher.dispatchEvent(evt);
				
	}
	
	/**
	 * Only three candidates are tried: this container first, then, when a parent exists, only that
	 * parent. The table is searched only for a root container. Returns null when none matches or
	 * when the entity found is not a container.
	 */
	public EntityContainer getContainer(String uri) {

		/* 自分自身かを判別 */
		
		if(uri.equals( getURI().toString() ) )
			return this;
			
		if( hasParent() ){
						
			EntityContainer con = getContainer();
						
			if( con.getURI().toString().equals(uri) )
				return con;
			else
				return null;
									
		}
		else{
			
			Entity e = getEntity(uri);

			if(e instanceof EntityContainer ){
				
				return (EntityContainer)e;
			
			}
									
		}
													
		return null;

	}

	/**
	 * A local container answers from its entry table, which can include external entities and
	 * parent containers; otherwise only its direct child nodes are returned. Both paths build a
	 * fresh set on each call.
	 */
	public Set<Entity> getEntities() {
				
		/* 自分自身がPEの場合はエントリテーブルから取得 */
		
		if( this.isLocal() ){
			
			Set<String> keys = table.keySet();
			
			Set<Entity> entities = new HashSet<Entity>();

			for(String key : keys){
				
				entities.add((Entity)table.get(key));
			
			}
						
			return entities;
		
		}
		else{
					
			Set<TreeNode> nodes = super.getChildNodes();
			
			Set<Entity> entities = new HashSet<Entity>();
			
			for(TreeNode node : nodes){			
				
				entities.add((Entity)node);
			
			}
			
			return entities;
		
		}
				
	}
	
	/**
	 * Matches on the location's name, and entities without a location are skipped. An empty set is
	 * returned when none match; location must not be null, because equals is called on it.
	 */
	public Set<Entity> getEntitiesByLocation(String location) {
		
		Set<Entity> entities = new HashSet<Entity>();
		
		for(Entity e : getEntities()){
			
			if( e.getLocation() != null && location.equals(e.getLocation().getName()) )
				entities.add(e);
		
		}
		
		return entities;
	}

	/**
	 * Looks only in the entry table, keyed by the URI's string form, and returns null for unknown
	 * URIs.
	 */
	public Entity getEntity(String uri) {
		
		return (Entity)table.get(uri);
	}

	public void receiveMessage(EntityEvent e) {		
			
		/* 自分自身がPEの場合のみ動作 */
		
		if( !this.isLocal() ){
			
			return;
			
		}
		
		switch(e.getEventType()){
		
			case MESSAGE :

				procMessage(e);

				break;
				
            case INIT:

			    break;
        
		
			default:
			
			    /* 基本的にメッセージの転送なので 他のイベントは非対応 */
			
				throw new UnsupportedOperationException(e.getEventType() + " is not Supported.");
		
		}
		
	}
			
	public void receiveAck(EntityEvent evt) {
				
	}
	
	/**
	 * A unicast message not addressed to this container goes only to the child equal to its
	 * target. A broadcast, or a message addressed here, goes to every child node, and each of
	 * those must be an EntityListener.
	 */
	private void procMessage(EntityEvent e){
		
		EntityListener target = e.getTarget();

		/* EntityEvent.EventType.MESSAGE */

		if( !e.isBroadcast() && !target.equals(this)  ){
			
			/* UnicastでMessageを配送 */
			
			Set<TreeNode> nodes = this.getChildNodes();
			
			for(TreeNode node : nodes){
				
				if( node instanceof Entity ){
					
					Entity entity = (Entity)node;
				
					if( entity.equals(target) ){
						
						entity.receiveMessage(e);
					
					}
				
				}
			
			}
					
		}
		else{
					
			/* BroadcastでMessageを配送 */

			Set<TreeNode> nodes = this.getChildNodes();
										
			for(TreeNode node : nodes ){				
				
				EntityListener listener = (EntityListener)node;
								
				listener.receiveMessage(e);
			
			}
		
		}
		
	}
		
	/**
	 * Hands the offer to the first child equal to the target. If that child produces a session
	 * description, it is sent back as an ANSWER event from the child to the offer's source,
	 * carrying the original SIP request. The method returns null in every case, so the answer
	 * reaches the caller only through the dispatcher.
	 */
	public SessionDescription receiveOffer(EntityEvent e) {
	
		Entity target = (Entity)e.getTarget();
		
		Set<TreeNode> nodes = this.getChildNodes();
			
		SessionDescription sdp = null;
		
		Entity entity = null;
		
		for( TreeNode node : nodes){

			entity = (Entity)node;

			if( entity.equals(target)){
				
				sdp = entity.receiveOffer(e);
				
				break;
			}
			
		}
		
		if( sdp == null )
			return null;
		
		Entity source = (Entity)e.getSource();
										
		EntityEvent evt = new EntityEvent(sdp,source,entity);
		
		evt.setEventType(EntityEvent.EventType.ANSWER);
		
		evt.setRequest(e.getRequest());
	
		EventDispatcher dispatcher = TupleSpaceAdapter.getInstance();
		
		dispatcher.dispatchEvent(evt);
		
		return null;
				
	}
		
	/**
	 * Forwards to the first child equal to the target; nothing happens when no child matches.
	 */
	public void receiveAnswer(EntityEvent e) {
		
		Entity target = (Entity)e.getTarget();
	
		Set<TreeNode> nodes = this.getChildNodes();
				
		for( TreeNode node : nodes){
				
			Entity entity = (Entity)node;
		
			if( entity.equals(target) ){
									
				entity.receiveAnswer(e);
				
				break;
				
			}
					
		}
				
	}
	
	/**
	 * Uses the same first-match forwarding as receiveAnswer, here for BYE.
	 */
	public void receiveBye(EntityEvent e){
	
		Entity target = (Entity)e.getTarget();
		
		Set<TreeNode> nodes = this.getChildNodes();
	
		Entity entity = null;
		
		for( TreeNode node : nodes ){

			entity = (Entity)node;

			if( entity.equals(target) ){
											
				entity.receiveBye(e);
				
				break;
			
			}
		
		}
		
	}

	@Override
	public void addedNewEntity(EntityEvent evt) {
		
		if(evt.getSource().equals(this)){
			
			/* 同じEntityからのイベントの場合は処理から除外 */
			
			return;
			
		}
				
		switch(evt.getEventType()){
		
			// A REGISTER from a container already in the table is a re-registration. Every entry
			// on the same host and port as that container is dropped, the children are told
			// REMOVE, and the container is then entered again. For example, an entity whose URI
			// differs from the container's only in its user part is removed with it.
			case REGISTER :
			
				EntityContainer e = (EntityContainer)evt.getSource();
								
				/* 自身のEntityTableに登録 */
								
				if( include(e) ){
										
					/* Re-Registerの場合は登録先（転入先）のEntityの削除 */
					
					Set<String> set = table.keySet();
					
					// Matches are gathered first and removed afterwards, because removing from the
					// table while iterating its key set would throw
					// ConcurrentModificationException.
					ArrayList<Entity> removeNodes = new ArrayList<Entity>();
			
					SipURI parent_uri = e.getURI();
						
					for(String str : set){

						Entity node = (Entity)this.table.get(str);
						
						SipURI uri = node.getURI();
						
						if( uri.getHost().equals(parent_uri.getHost()) && uri.getPort() == parent_uri.getPort() ){
							
							removeNodes.add(node);
							
						}
											
					}
				
					EntityEvent ee = new EntityEvent(e);
					
					ee.setEventType(EntityEvent.EventType.REMOVE);				
				
					informToEntities(ee);

					for(Entity node : removeNodes){
						
						logger.info("Remove Entity:" + node.getURI());
						
						this.table.remove(node.getURI().toString());
						
						node = null;
					
					}
	
					logger.info("Remove EntityContainer:" + parent_uri);					
					
					table.remove(parent_uri.toString());
					
				}
													
				logger.info("Add External EntityContainer :" +  e.getURI());
															
				addEntry(e.getURI(),e);
								

				break;
		
			case ADD :
								
				// When the source is not an Entity there is no break, so control falls through
				// into the SUBSCRIBE/NOTIFY branch, which reads the source as an Entity array.
				if( evt.getSource() instanceof Entity ){
					
					Entity source = (Entity)evt.getSource();
					
					addEntry(source.getURI(),source);
					
					logger.info("Add Entity :" +  source.getURI());
																	
					informToEntities(evt);
					
					break;
					
				}
							
			case SUBSCRIBE:
			case NOTIFY:
			
				// The source here is the Entity array built by the EntityEvent(Entity[])
				// constructor. New live entities other than this container are added, and known
				// entities reported as not alive are removed. The whole event goes to the children
				// again for each entity added, so an array with two new entities informs every
				// child twice.
				Entity[] entities = (Entity[])evt.getSource();
				
				List<Entity> removed = new ArrayList<Entity>();
				
				for(Entity entity : entities ){
																				
					if( !table.containsKey(entity.getURI().toString()) && 
						!entity.equals(this) && entity.isAlive() ){

						addEntry(entity.getURI(),entity);
						
						logger.info("Add External Entity :" +  entity.getURI());
						
						informToEntities(evt);

					}
					else if( table.containsKey(entity.getURI().toString()) && !entity.isAlive() ){
						
						removed.add(entity);
						
						/* テーブルから削除 */
						
						logger.info("Remove Entity:" + entity.getURI());
						
						table.remove(entity.getURI().toString());
												
					}
				
				}
				
				// All removed entities are announced in one REMOVE event; when nothing was
				// removed, the children hear nothing.
				if( removed.size() != 0 ){
					
					Entity[] temp = new Entity[removed.size()] ;
									
					EntityEvent evt2 = new EntityEvent(removed.toArray(temp) );
															
					// evt2 carries the removed entities to the children as REMOVE; the incoming
					// event keeps its type for the listeners after this container.
					evt2.setEventType(EntityEvent.EventType.REMOVE);
					
					informToEntities(evt2);
					
				}
							
				break;

			default:

				break;
		
		}
		
	}

	/**
	 * Handles only container sources. Entries sharing the container's host and port are moved
	 * under it as children, and this node's children are told REMOVE. Those entries and the
	 * container's own entry then leave the table. Any other source throws
	 * UnsupportedOperationException.
	 */
	public void removedEntity(EntityEvent evt) {
		
		if( evt.getSource() instanceof EntityContainer ){
			
			EntityContainer con = (EntityContainer)evt.getSource();
						
			Set<String> set = table.keySet();
			
			ArrayList<Entity> removeNodes = new ArrayList<Entity>();
	
			SipURI parent_uri = con.getURI();
				
			for(String str : set){

				Entity node = (Entity)this.table.get(str);
				
				SipURI uri = node.getURI();
				
				if( uri.getHost().equals(parent_uri.getHost()) && uri.getPort() == parent_uri.getPort() ){
					
					removeNodes.add(node);
					
					con.addChild(node);
					
				}
									
			}
		
			EntityEvent ee = new EntityEvent(con);
			
			ee.setEventType(EntityEvent.EventType.REMOVE);
					
			informToEntities(ee);

			
			for(Entity node : removeNodes){
				
				logger.info("Remove Entity:" + node.getURI());
				
				this.table.remove(node.getURI().toString());
			
			}

			logger.info("Remove EntityContainer:" + parent_uri);					
			
			table.remove(parent_uri.toString());
			
		}
		else{

			throw new UnsupportedOperationException("Not implemented");

		}
		
	}
	
	/**
	 * Each child gets the event through the callback that matches its type; types other than ADD,
	 * SUBSCRIBE, NOTIFY and REMOVE throw. Every child node is cast to Entity, so each must be one.
	 */
	private void informToEntities(EntityEvent evt){
		
		/* 自身の配下のEntityに対して通知を実行 */
	
		Set<TreeNode> nodes = this.getChildNodes();

		Entity entity = null;
				
		for( TreeNode child : nodes ){

			entity = (Entity)child;

			switch(evt.getEventType()){
			
				case ADD	   :
				case SUBSCRIBE : 
				case NOTIFY	   : 

					entity.addedNewEntity(evt);
					
					break;

				case REMOVE	: entity.removedEntity(evt);
	
					break;
	
				default : throw new UnsupportedOperationException("Invalid Operation :" + evt.getEventType());
			
			}

		}
				
	}
	
	
	/**
	 * Keys are the URI's string form. Putting an existing key replaces its listener, so a URI has
	 * at most one entry.
	 */
	private void addEntry(URI uri,EntityListener listener){
		
		table.put(uri.toString(), listener);
		
	}


	/**
	 * Reports whether an entry was present.
	 */
	private boolean removeEntry(String uri){
		
		if( table.remove(uri) != null )
			return true;
		else
			return false;
		
	}
	
	public Map getEntryTable(){ return table; }
	
	/**
	 * The first parent set triggers, for a local container only, an INIT event targeted at that
	 * parent. A later call records the new parent in the table before switching to it, and the old
	 * parent's entry stays in place.
	 */
	public void setParent(TreeNode node){
			
		if( this.getParent() == null ){
									
			super.setParent(node);
						
			if( !this.isLocal() )
				return;
			
			EntityEvent evt = new EntityEvent((EntityListener)node,this,EntityEvent.EventType.INIT);
			
			dispatcher.dispatchEvent(evt);
			
		}
		else{
									
			Entity entity = (Entity)node;
						
			addEntry(entity.getURI(),entity);
			
			super.setParent(node);
		
		}
			
	}
	
	@Override
	public boolean removeChild(TreeNode node) {
		
		// Removing a container also detaches all its entities and drops their entries; the node
		// leaves the child nodes too. Removal is not checked, so the method always returns true.
		if( node instanceof EntityContainer ){
			
			EntityContainer con = (EntityContainer)node;
			
			Set<Entity> entities = con.getEntities();
	
			for( Entity entity : entities ){
				
				removeEntry(entity.getURI().toString());
				
				con.removeChild(entity);
				
				entity = null;
			
			}
			
			removeEntry(con.getURI().toString());
			
			con = null;
						
		}
		else{
			
			Entity entity = (Entity)node;

			removeEntry(entity.getURI().toString());
			
			entity = null;
					
		}

		super.removeChild(node);

		return true;
	}
	
	/**
	 * Membership is decided by table entry, not by child node, so an external entity in the table
	 * counts as included.
	 */
	@Override
	public boolean include(TreeNode node) {
		
		Entity e = (Entity)node;
		
		return table.containsKey(e.getURI().toString());
	}
	
	/**
	 * Each loop pass clears alive and sleeps expires seconds, and refresh sets alive back during
	 * the sleep. If no refresh arrives within one full period, or the thread is interrupted, the
	 * loop ends and a REMOVE event for this container is dispatched. With expires at e seconds,
	 * removal therefore comes between e and 2e seconds after the last refresh.
	 */
	@Override
	public void run() {
		
		/* expires秒の間にrefreshされなければ期限切れとしてREMOVEを通知 */
		
		alive = true;
		this.running = true;
		
		while( alive ){
						
			alive = false;
									
			try {
				
				Thread.sleep(expires * 1000);
							
			} catch (InterruptedException e) {
			
				logger.info("Interrupt :" + getURI());

				break;

			}
										
		}
		
		running = false;
		
		logger.info("Expires out :" + getURI());
		
		EntityEvent evt = new EntityEvent(this);
		
		evt.setEventType(EntityEvent.EventType.REMOVE);
		
		dispatcher.dispatchEvent(evt);
				
	}
	
	public boolean isRunning(){ return this.running; }
	
	/**
	 * Must be called at least once per expires period while run is looping, or the container is
	 * announced as removed.
	 */
	public void refresh() {
		
		alive = true;
		
	}
	
}
