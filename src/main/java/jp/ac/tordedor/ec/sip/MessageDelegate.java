/*
 * Answers each MESSAGE with 200 OK before reading its body, then chooses the event by the
 * Content-Type subtype. The event goes to the dispatcher that MethodDelegate's constructor sets.
 */
package jp.ac.tordedor.ec.sip;

import javax.sip.RequestEvent;
import javax.sip.address.SipURI;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.sip.pidf.PIDFParserImpl;

import org.apache.log4j.Logger;

/**
 * Processor for MESSAGE message: a text body becomes a MESSAGE event to the entity of the To URI;
 * a PIDF body, presence passed on by another node, becomes an ADD event of its entities.
 */
class MessageDelegate extends MethodDelegate {
    private static Logger logger = Logger.getLogger(MessageDelegate.class);

    @Override
    boolean forward(RequestEvent evt) {
        Request req = evt.getRequest();
        SipURI fromUri = uriOf(req, FromHeader.NAME);
        SipURI toUri = uriOf(req, ToHeader.NAME);
        ContentTypeHeader type = (ContentTypeHeader) req.getHeader(ContentTypeHeader.NAME);
        try {
            // The OK goes out first, so a later failure only logs and returns false; no error
            // response follows.
            core.sendResponse(Response.OK, evt, fromUri.toString());
            byte[] content = req.getRawContent();
            // A request without a body gives an empty message, not null.
            String body = (content == null) ? "" : new String(content, "UTF-8");
            EntityEvent ee;
            // Only the subtype is checked, and case-sensitively, so PIDF+XML falls into the text
            // branch.
            if (type != null && type.getContentSubType().equals("pidf+xml")) {
                // The array holds the container first, followed by its children, in the order
                // makeEntitiesFromPIDF builds it.
                ee = new EntityEvent(makeEntitiesFromPIDF(PIDFParserImpl.getInstance().parse(content)));
                // The ADD event has no target. The sender's URI is kept as from, and the raw PIDF
                // text as the message.
                ee.setFrom(fromUri);
                ee.setMessage(body);
                ee.setEventType(EntityEvent.EventType.ADD);
            } else {
                // Target and source are new EntityImpl objects built from the header URIs. They
                // equal registered listeners by URI text.
                ee = new EntityEvent(body, new EntityImpl(toUri), new EntityImpl(fromUri));
            }
            dispatcher.dispatchEvent(ee);
            return true;
        } catch (Exception e) {
            logger.warn("Error occures while processing MESSAGE :", e);
            return false;
        }
    }
}
