/*
 * Entity that also holds other entities, looked up by URI string or location name, and exposes its
 * raw URI-to-listener entry table.
 */
package jp.ac.tordedor.ec.entity;

import java.util.Map;
import java.util.Set;

public interface EntityContainer extends Entity{
	

	public void addEntity(Entity e);

	/**
	 * 全エンティティの取得
	 */	
	public Set<Entity> getEntities();
		
	/**
	 * URIによるEntityの取得
	 */	
	public Entity getEntity(String entityURI);

	/**
	 * 指定した属性情報もつEntityを取得
	 */	
	public Set<Entity> getEntitiesByLocation(String location);
	
	/**
	 * 探索木に属するEntityContainerの取得
	 */	
	public EntityContainer getContainer(String entityURI);
	
	public Map getEntryTable();
	
}
