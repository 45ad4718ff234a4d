package jp.ac.tordedor.ec.plugin.mail;

import javax.mail.Message;

/**
 * <P>メールの本体からXML文字列を作成し、プラグインの本体に渡すためのインタフェース</P>
 *
 */
public interface MailBodyParser {

    /**
     * メール本文の解析を行う
     * @param mail 受信したメール本体
     * @return XML文字列
     */
    String parseMailBody(Message mail);

}
