package jp.ac.tordedor.ec.sip;

import javax.sip.RequestEvent;
import javax.sip.address.SipURI;
import javax.sip.header.FromHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.sip.pidf.PIDFParserImpl;

import org.apache.log4j.Logger;

/**
 * Processor for SUBSCRIBE message: stores the dialog, and dispatches the subscriber's presence so
 * that the container adds its entities and SipCore starts NOTIFY on the dialog.
 */
class SubscribeDelegate extends MethodDelegate {
    private static Logger logger = Logger.getLogger(SubscribeDelegate.class);

    @Override
    boolean forward(RequestEvent evt) {
        Request req = evt.getRequest();
        SipURI fromUri = uriOf(req, FromHeader.NAME);
        try {
            // 200 OK first; a missing or non-PIDF body then makes this return false after the
            // subscription was accepted.
            core.sendResponse(Response.OK, evt, fromUri.toString());
            byte[] content = req.getRawContent();
            EntityEvent ee = new EntityEvent(makeEntitiesFromPIDF(PIDFParserImpl.getInstance().parse(content)));
            ee.setFrom(fromUri);
            // The raw PIDF goes as the message, so the stored tuple of this event keeps the
            // document.
            ee.setMessage(new String(content, "UTF-8"));
            ee.setEventType(EntityEvent.EventType.SUBSCRIBE);
            dispatcher.dispatchEvent(ee);
            return true;
        } catch (Exception e) {
            logger.warn("Error occures while processing SUBSCRIBE :", e);
            return false;
        }
    }
}
