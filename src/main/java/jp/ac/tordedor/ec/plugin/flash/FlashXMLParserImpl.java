/*
 * Parses one XML string into an event whose source is the entity given to setEventSource. If
 * setEventSource was not called, the source is null. Any parse error or wrong root returns null
 * instead of throwing.
 */
package jp.ac.tordedor.ec.plugin.flash;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityEvent;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * <P>
 * {@code <event><data>text</data></event>} をブロードキャストのMESSAGEイベントに変換する
 * </P>
 */
public class FlashXMLParserImpl implements FlashXMLParser {

    private Entity source;

    public EntityEvent parseXML(String xml) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            // data is searched at any depth and only the first one counts. For example,
            // <event><x><data>a</data></x><data>b</data></event> gives the message "a".
            NodeList data = root.getElementsByTagName("data");
            if (!root.getTagName().equals("event") || data.getLength() == 0)
                return null;
            return new EntityEvent(data.item(0).getTextContent(), null, source);
        } catch (Exception e) {
            return null;
        }
    }

    public void setEventSource(Entity src) {
        source = src;
    }
}
