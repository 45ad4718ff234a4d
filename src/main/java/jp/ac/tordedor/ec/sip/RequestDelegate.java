/*
 * Routes each incoming request by its method name to a delegate built once in the constructor. All
 * delegates get the shared SipCore and TupleSpaceAdapter through MethodDelegate's constructor.
 */
package jp.ac.tordedor.ec.sip;

import java.util.HashMap;
import java.util.Map;

import javax.sip.RequestEvent;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

/**
 * Hands each request to the delegate of its method; a method without one is answered 405.
 */
class RequestDelegate extends MethodDelegate {
    private static Logger logger = Logger.getLogger(RequestDelegate.class);
    private Map<String, MethodDelegate> delegates = new HashMap<String, MethodDelegate>();

    public RequestDelegate() {
        delegates.put(Request.REGISTER, new RegisterDelegate());
        delegates.put(Request.SUBSCRIBE, new SubscribeDelegate());
        delegates.put(Request.INVITE, new InviteDelegate());
        delegates.put(Request.MESSAGE, new MessageDelegate());
        delegates.put(Request.BYE, new ByeDelegate());
        try {
            // If the NOTIFY delegate cannot be built, NOTIFY is answered 405 like an unknown
            // method, while the other methods still work.
            delegates.put(Request.NOTIFY, new NotifyDelegate());
        } catch (Exception e) {
            logger.error("Cannot process NOTIFY.", e);
        }
    }

    @Override
    boolean forward(RequestEvent evt) {
        Request req = evt.getRequest();
        MethodDelegate delegate = delegates.get(req.getMethod());
        if (delegate != null)
            return delegate.forward(evt);
        // ACK takes no response in SIP, so it is accepted silently instead of being answered 405.
        if (req.getMethod().equals(Request.ACK))
            return true;
        try {
            // A failure to send the 405 is only logged, and the request still counts as not
            // processed.
            core.sendResponse(Response.METHOD_NOT_ALLOWED, req);
        } catch (Exception e) {
            logger.warn("Cannot send a error Response.", e);
        }
        // Returns false for every method without a delegate except ACK, such as OPTIONS.
        return false;
    }
}
