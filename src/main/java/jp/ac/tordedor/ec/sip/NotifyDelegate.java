/*
 * Handles SIP requests carrying a PIDF presence body. It parses the XML, turns the result into
 * entities with the inherited makeEntitiesFromPIDF and dispatches a NOTIFY EntityEvent to the
 * tuple-space adapter. It answers 200 OK after dispatching. A request without a body is answered
 * 200 OK and returns false. Any exception is only logged and returns false, with no error response
 * sent.
 */
package jp.ac.tordedor.ec.sip;

import javax.sip.RequestEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.FromHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.parsers.ParserConfigurationException;

import jp.ac.tordedor.ec.Main;
import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.sip.pidf.PIDFData;
import jp.ac.tordedor.ec.sip.pidf.PIDFParser;
import jp.ac.tordedor.ec.sip.pidf.PIDFParserImpl;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.SAXException;

/**
 * Processor for PIDF message. 
 * 
 *
 */
class NotifyDelegate extends MethodDelegate {
    
    private static Logger logger = Logger.getLogger(NotifyDelegate.class);
    private PIDFParser parser = PIDFParserImpl.getInstance() ;

    /**
     * Constructor for NotifyDelegate.
     * Load the log4j setting, and set TupleSpaceAdapter as dispatcher, and set SipCore.
     * @throws ParserConfigurationException if a DocumentBuilder cannont be created which satisfies the configuration requested. 
     * @throws SAXException If any parse errors occur. 
     */
    public NotifyDelegate() throws ParserConfigurationException, SAXException {
        // Reloads the log4j configuration each time an instance is built.
        PropertyConfigurator.configure(Main.log4j_properties);
        // Fills the dispatcher and core fields inherited from MethodDelegate.
        dispatcher = TupleSpaceAdapter.getInstance();
        core = SipCore.getInstance();
    }
    @Override
    public boolean forward(RequestEvent evt) {
        Request req = evt.getRequest();
        byte[] content = req.getRawContent();
        try {
            FromHeader from = (FromHeader) req.getHeader(FromHeader.NAME);
            Address addr = from.getAddress();
            // A request with no body is still acknowledged, but false tells the caller nothing was
            // dispatched.
            if (content == null)    {
                core.sendResponse(Response.OK, evt, addr.getURI().toString());
                return false;
            }
            
            
            PIDFData data = parser.parse(content);
            Entity[] entities = makeEntitiesFromPIDF(data);
            // When no entities come from the PIDF data, nothing is dispatched, yet the request is
            // still answered 200 OK.
            if (entities != null) {
                SipURI fromUri = (SipURI) from.getAddress().getURI();
                EntityEvent ee = new EntityEvent(entities);
                ee.setFrom(fromUri);
                // Decodes the raw body as UTF-8 and keeps that text on the event next to the
                // parsed entities.
                ee.setMessage(new String(content, "UTF-8"));
                ee.setEventType(EntityEvent.EventType.NOTIFY);
                dispatcher.dispatchEvent(ee);
            }
            // Sent only after dispatch succeeds; if parsing or dispatch throws, no response is
            // sent at all.
            core.sendResponse(Response.OK, evt, addr.getURI().toString());
            return true;
        } catch (Exception e) {
            logger.warn("Error occures while processing PIDF :", e);
            return false;
        }
    }

}
