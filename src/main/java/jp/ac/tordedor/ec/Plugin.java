package jp.ac.tordedor.ec;

import java.util.Properties;

import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityListener;

/**
 * Pluginとして利用するためのインターフェイス
 *
 */
public interface Plugin extends EntityListener{

	/**
	 * 各プラグイン毎の初期化処理
	 * @param node
	 */
	public void init(EntityContainer node)throws Exception;
	

	/**
	 * プロパティーの設定
	 * @param prop
	 */
	public void init(EntityContainer node, Properties prop)throws Exception;
	
	/**
	 * プラグイン名
	 * @return
	 */
	public String getPluginName();
	
	/**
	 * 名前をセット.
	 * @param pluginName
	 */
	public void setPluginName(String pluginName);
}
