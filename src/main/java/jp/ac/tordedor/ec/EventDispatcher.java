package jp.ac.tordedor.ec;

import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityListener;

/**
 * 内部のSubscriberにイベントを伝播させるためのインターフェイス。
 * 
 *
 */
public interface EventDispatcher {
	/**
	 * イベントのディスパッチャーに自身のリスナーを追加.
	 * @param e
	 */
	public void addEntityListener(EntityListener e);
	
	/**
	 * イベントの配信.
	 * 
	 * @param event
	 */
	public void dispatchEvent(EntityEvent event);
}
