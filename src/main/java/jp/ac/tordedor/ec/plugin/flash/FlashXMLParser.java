package jp.ac.tordedor.ec.plugin.flash;

import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityEvent;

/**
 * <P>
 * Flash Clientで発生したイベントをシステムイベントに変換するためのインタフェース
 * </P>
 *
 */
public interface FlashXMLParser {

    /**
     * XMLを解析してEvent オブジェクトを構築する
     * @param xml シリアライズされたFlashXMLのXMLデータ
     * @return
     */
    EntityEvent parseXML(String xml);
    
    /**
     * イベントの発行元を設定する
     * @param src
     */
    void setEventSource(Entity src);

}
