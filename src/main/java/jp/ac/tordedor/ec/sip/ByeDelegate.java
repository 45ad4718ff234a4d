/*
 * Answers an incoming SIP BYE. It builds placeholder entities for the To and From URIs, replies
 * 200 OK to the From URI and dispatches a BYE EntityEvent through the entity event dispatcher. If
 * any step inside the try throws, it tries to send 500 and returns false.
 */
package jp.ac.tordedor.ec.sip;

import javax.sip.RequestEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import jp.ac.tordedor.ec.EventDispatcher;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityEventDispatcher;
import jp.ac.tordedor.ec.entity.EntityImpl;

import org.apache.log4j.Logger;

/**
 * Processor for BYE message
 *
 */
class ByeDelegate extends MethodDelegate {
    private static Logger logger = Logger.getLogger(ByeDelegate.class);
    /**
     * Static, so every instance shares it; each constructor call sets it again to the same
     * dispatcher singleton.
     */
    private static EventDispatcher dispatcher;
    private SipCore core = SipCore.getInstance();
    
    /**
     * Constructor for ByeDelegate. 
     */
    public ByeDelegate(){
        dispatcher = EntityEventDispatcher.getInstance();
    }

    /* (non-Javadoc)
     * @see jp.ac.tordedor.ec.sip.MethodDelegate#forward(javax.sip.RequestEvent)
     */
    @Override
    public boolean forward(RequestEvent evt) {
        // These three lines run before the try, so addr is available to the catch for its 500
        // reply.
        Request req = evt.getRequest();
        FromHeader from = (FromHeader) req.getHeader(FromHeader.NAME);
        Address addr = from.getAddress();
    try{
            ToHeader to = (ToHeader) req.getHeader(ToHeader.NAME);
            // The cast throws ClassCastException for a non-SIP To URI; the catch below then
            // answers 500.
            SipURI targetURI = (SipURI) to.getAddress().getURI();
            
            // Make dummy entities.
            Entity target = new EntityImpl(targetURI);
            
            SipURI sourceURI = (SipURI) from.getAddress().getURI();
            Entity source = new EntityImpl(sourceURI);

            core.sendResponse(Response.OK, evt, addr.getURI().toString());

            // Target comes first and source second, taken from the To and From headers.
            EntityEvent ee = new EntityEvent(target, source, EntityEvent.EventType.BYE);
            dispatcher.dispatchEvent(ee);
            return true;
        } catch (Exception e) {
            logger.warn("Error while processing SDP.", e);
            // Sending the error response can fail as well; that failure is only logged, and false
            // is still returned.
            try {
                core.sendResponse(Response.SERVER_INTERNAL_ERROR, evt, addr.getURI().toString());
            } catch (Exception e1) {
                logger.warn("Cannot send a error Response.", e);
            }
            return false;
        }
    }
    
}
