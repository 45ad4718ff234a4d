/*
 * Base for containers that keep a SIP address and a location string and link to neighbouring
 * containers through next (child) and prev (parent) references, forming a chain. Subclasses supply
 * addEntity and init.
 */
package jp.ac.tordedor.ec.entity;

import javax.sip.address.Address;

abstract class AbstractEntityContainer implements EntityContainer, EntityListener{

	private Address address;
	private String location;
	
	protected AbstractEntityContainer next;
	protected AbstractEntityContainer prev;
	
	public abstract void addEntity(Entity e);
		
	protected abstract void init();
	
	public Address getAddress(){ return this.address; }

	public void setAddress(Address __address) {

		this.address = __address;
		
	}
	
	public void setLocation(String __location){
		this.location = __location;
	}
	
	/**
	 * True when a child link is set; nothing checks that the links on both sides agree.
	 */
	public boolean hasChildContainer(){
		
		if( next != null) return true;
		else return false;
		
	}
	
	public boolean hasParentContainer(){
		
		if( prev != null ) return true;
		
		else return false;
		
	}
	
	public void setchildContainer(AbstractEntityContainer __next){ next = __next; }
	
	public AbstractEntityContainer getParentContainer(){ return prev; }
	
	public void setParentContainer(AbstractEntityContainer __prev){ prev = __prev; }
	
}
