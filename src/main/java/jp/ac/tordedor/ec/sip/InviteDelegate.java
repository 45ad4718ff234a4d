package jp.ac.tordedor.ec.sip;

import javax.sip.RequestEvent;
import javax.sip.address.SipURI;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;

import net.sourceforge.jsdp.SDPFactory;

import org.apache.log4j.Logger;

/**
 * Processor for INVITE message: answers 100 Trying, which stores the dialog and the transaction,
 * then dispatches the offer. An entity that answers makes SipCore send the 200 OK.
 */
class InviteDelegate extends MethodDelegate {
    private static Logger logger = Logger.getLogger(InviteDelegate.class);

    @Override
    boolean forward(RequestEvent evt) {
        Request req = evt.getRequest();
        SipURI fromUri = uriOf(req, FromHeader.NAME);
        SipURI toUri = uriOf(req, ToHeader.NAME);
        try {
            // 100 Trying goes out before the body is parsed, so a bad or missing body still gets
            // it and then makes this return false.
            core.sendResponse(Response.TRYING, evt, fromUri.toString());
            EntityEvent ee = new EntityEvent(
                    SDPFactory.parseSessionDescription(new String(req.getRawContent(), "UTF-8")),
                    new EntityImpl(toUri), new EntityImpl(fromUri));
            // The request is kept on the event so SipCore can answer this INVITE when an entity
            // answers.
            ee.setRequest(req);
            dispatcher.dispatchEvent(ee);
            return true;
        } catch (Exception e) {
            logger.warn("Error while processing SDP.", e);
            return false;
        }
    }
}
