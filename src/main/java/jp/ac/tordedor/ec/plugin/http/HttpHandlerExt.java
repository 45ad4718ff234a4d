package jp.ac.tordedor.ec.plugin.http;

import jp.ac.tordedor.ec.entity.Entity;

import org.mortbay.http.HttpHandler;

/**
 * <p>HTTPHandlerにエンティティの設定を行うインターフェース</p>
 *
 */
public interface HttpHandlerExt extends HttpHandler {
    
    /**
     * HTTP要求に対する実処理をするエンティティを設定する
     *
     * @param e
     */
    void setSourceEntity(Entity e);

}
