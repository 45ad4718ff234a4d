/*
 * Builds an XML fragment from the mail's header, escaping both values with
 * GMailReceiver.escapeXml. A failure reading the header gives an empty string.
 */
package jp.ac.tordedor.ec.plugin.mail;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * <P>メールの送信者と日付を {@code <from>…</from><date>…</date>} にする</P>
 */
public class MailBodyParserImpl implements MailBodyParser {
    private static Logger logger = Logger.getLogger(MailBodyParserImpl.class);

    public String parseMailBody(Message mail) {
        try {
            // Only the first From address is used. A missing sent date becomes the text "null"
            // through String.valueOf.
            return "<from>" + GMailReceiver.escapeXml(mail.getFrom()[0].toString()) + "</from><date>"
                    + GMailReceiver.escapeXml(String.valueOf(mail.getSentDate())) + "</date>";
        } catch (MessagingException e) {
            logger.warn("Error while reading the mail header.", e);
            return "";
        }
    }
}
