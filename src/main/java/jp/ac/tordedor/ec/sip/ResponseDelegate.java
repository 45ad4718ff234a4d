/*
 * Handles responses by status class and by the method named in CSeq. Non-2xx responses are only
 * logged. A 2xx to NOTIFY refreshes SipCore. A 2xx to INVITE yields an ANSWER event and then an
 * ACK event. It does not extend MethodDelegate, so it keeps its own dispatcher field.
 */
package jp.ac.tordedor.ec.sip;

import javax.sip.ResponseEvent;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import jp.ac.tordedor.ec.EventDispatcher;
import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;

import net.sourceforge.jsdp.SDPFactory;

import org.apache.log4j.Logger;

/**
 * Processor for the responses: a 2xx to NOTIFY keeps the subscription alive, a 2xx to INVITE
 * brings the answer to the offering entity and sends the ACK.
 */
class ResponseDelegate {
    private static Logger logger = Logger.getLogger(ResponseDelegate.class);
    private EventDispatcher dispatcher = TupleSpaceAdapter.getInstance();

    boolean forward(ResponseEvent evt) {
        Response res = evt.getResponse();
        String method = ((CSeqHeader) res.getHeader(CSeqHeader.NAME)).getMethod();
        // Integer division gives the status class. Both 200 and 202 give 2, while 180 gives 1 and
        // 486 gives 4, and those two return false here.
        if (res.getStatusCode() / 100 != 2) {
            logger.info(res.getStatusCode() + " Response to " + method);
            return false;
        }
        if (method.equals(Request.NOTIFY)) {
            // Each 2xx to a NOTIFY calls refresh on SipCore.
            SipCore.getInstance().refresh();
            return true;
        }
        if (!method.equals(Request.INVITE)) {
            logger.info(res.getStatusCode() + " Response to " + method);
            return true;
        }
        // A response copies From and To from its request, so From is the offering entity here and
        // To is the answering one.
        SipURI fromUri = MethodDelegate.uriOf(res, FromHeader.NAME);
        SipURI toUri = MethodDelegate.uriOf(res, ToHeader.NAME);
        try {
            byte[] content = res.getRawContent();
            // A 2xx without a body gives an ANSWER with null SDP instead of failing.
            EntityEvent answer = new EntityEvent(content == null ? null
                    : SDPFactory.parseSessionDescription(new String(content, "UTF-8")),
                    new EntityImpl(fromUri), new EntityImpl(toUri));
            answer.setEventType(EntityEvent.EventType.ANSWER);
            dispatcher.dispatchEvent(answer);
            // The ACK reverses the ANSWER's roles, targeting the answerer, and is dispatched only
            // after it. An SDP parse failure stops both events.
            dispatcher.dispatchEvent(new EntityEvent(new EntityImpl(toUri), new EntityImpl(fromUri),
                    EntityEvent.EventType.ACK));
            return true;
        } catch (Exception e) {
            logger.warn("Error while processing SDP.", e);
            return false;
        }
    }
}
