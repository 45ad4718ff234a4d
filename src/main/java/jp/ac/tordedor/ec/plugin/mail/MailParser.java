/*
 * Declares parseMail, which produces an entity event from a mail.
 */
package jp.ac.tordedor.ec.plugin.mail;

import jp.ac.tordedor.ec.entity.EntityEvent;

/**
 * <P>メールを解析してイベントを生成するインタフェース
 * </P>
 *
 */
public interface MailParser {

    EntityEvent parseMail();
    
}
