/*
 * Gives plugins a base with a stored SIP URI and name, do-nothing event callbacks and a dispatcher
 * taken from the tuple-space adapter when constructed. Subclasses override only the callbacks they
 * need, and equality comes from the URI.
 */
package jp.ac.tordedor.ec;

import javax.sip.address.SipURI;

import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityListener;

import net.sourceforge.jsdp.SessionDescription;

/**
 * プラグインとして使うためのクラス。<br> このクラスを継承して,getURI()とgetPluginName()の実装を行うと, <br>
 * プラグインとして容易に作成・利用する事が出来る。<br> 
 * 各イベントの受信メソッドは何もしないので、必要なものを上書きする。<br>
 */

public abstract class EventSource implements Plugin {
	// URI as constant ID
	protected SipURI uri;
	protected String name;
	protected EventDispatcher dispatcher;
	
	public EventDispatcher getEventDispatcher(){
		return dispatcher;
	}
	
	public EventSource(){
		// Bound at construction, so a subclass can dispatch events as soon as super() returns.
		dispatcher = TupleSpaceAdapter.getInstance();
	}

	@Override
	public void addedNewEntity(EntityEvent e) {
		
	}

	@Override
	public void receiveAnswer(EntityEvent e) {
		
	}

	@Override
	public void receiveBye(EntityEvent e) {
		
	}

	@Override
	public void receiveMessage(EntityEvent e) {
		
	}

	@Override
	public SessionDescription receiveOffer(EntityEvent e) {
		// The default supplies no session description.
		return null;
	}
	
	public void receiveAck(EntityEvent evt){};

	/**
	 * プラグイン名
	 * 
	 * @return
	 */
	public String getPluginName() {
		return name;
	}

	/**
	 * プラグインのURI。
	 * 
	 * @return
	 */
	public SipURI getURI() {
		return uri;
	}

	/**
	 * 名前をセット.
	 * @param pluginName
	 */
	public void setPluginName(String pluginName) {
		this.name = pluginName;
	}

	/**
	 * エンティティがいなくなった場合
	 * @param evt
	 */
	public void removedEntity(EntityEvent evt) {
		
	}
	
	/**
	 * URIが同じリスナーなら等しいとみなす.
	 */
	public boolean equals(Object obj) {
		// Without a URI, comparison falls back to identity; with one, any EntityListener whose URI
		// has the same string form is equal, even one of another class.
		if (getURI() == null)
			return super.equals(obj);

		if (obj instanceof EntityListener) {
			EntityListener node = (EntityListener) obj;
			boolean same_uri = node.getURI().toString().equals(
					getURI().toString());

			return same_uri;
		} else {
			return false;
		}
	}
	
	public boolean isLocal(){
		return true;
	}

	public void setURI(SipURI uri) {
		this.uri = uri;
	}

}
