/*
 * Handles SIP REGISTER. It works out the expiry, asks registration for a status code and answers
 * 200 OK to the Contact URI. Then it dispatches a REGISTER EntityEvent carrying an EntityContainer
 * that describes the contact as a remote entity. Any exception is logged and returns false.
 */
package jp.ac.tordedor.ec.sip;

import javax.sip.RequestEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityEventDispatcher;

import org.apache.log4j.Logger;

/**
 * Processor for REGISTER message.
 *
 */
class RegisterDelegate extends MethodDelegate {
    
    private static Logger logger = Logger.getLogger(RegisterDelegate.class);
    /**
     * Public, static and mutable; used when the request has no Expires header.
     */
    public static int default_expires = 3600;


    /**
     * Constructor for RegisterDelegate
     */
    public RegisterDelegate() {
        core = SipCore.getInstance();
        dispatcher = EntityEventDispatcher.getInstance();
    }
    
    /**
     * Process a REGISTER message, and dispatch an EntityContainer for the registered contact.
     * @param evt The inputted SIP message.
     * @return status of processing. True if success, false if failure.
     */
    @Override
    public boolean forward(RequestEvent evt) {
        Request req = evt.getRequest();
        try {
            ToHeader to = (ToHeader) req.getHeader(ToHeader.NAME);
            ContactHeader contact = (ContactHeader) req.getHeader(ContactHeader.NAME);
            ExpiresHeader expiresHeader = (ExpiresHeader) req.getHeader(ExpiresHeader.NAME);
            // Precedence is the Contact expires parameter, then the Expires header, then
            // default_expires. For example, Expires: 600 with ;expires=120 on the Contact gives
            // 120, and with neither the result is 3600.
            int expires = (expiresHeader != null) ? expiresHeader.getExpires() : default_expires;
            if (contact.getParameter("expires") != null) {
                String t = contact.getParameter("expires");
                // A non-numeric value throws NumberFormatException, which the catch turns into
                // false with no response sent.
                expires = Integer.valueOf(t);
            }
            
            int ret = registration(to, contact, expires);
            
            // Only these five codes cause a response here; because registration returns 200, none
            // of them is taken.
            switch (ret)    {
                case Response.UNAUTHORIZED:
                case Response.FORBIDDEN:
                case Response.NOT_FOUND:
                case Response.INTERVAL_TOO_BRIEF:
                case Response.SERVER_INTERNAL_ERROR:
                    core.sendResponse(ret, req);
                    break;
                default:
            }
            
            // TODO send a INVITE?
            
            Address addr = contact.getAddress();
            core.sendResponse(Response.OK, evt, addr.getURI().toString());
            EntityContainer con = new EntityContainerImpl();
            // Throws ClassCastException for a non-SIP contact URI, after the 200 OK has already
            // been sent.
            SipURI uri = (SipURI)addr.getURI();
            // Uses the display name if there is one, else the user part: "Kitchen" <sip:k1@host>
            // becomes Kitchen, and <sip:k1@host> becomes k1.
            String name = (addr.getDisplayName() != null) ? addr.getDisplayName(): uri.getUser();
            con.setName(name);
            con.setURI(uri);
            // Marks the new container as not local.
            con.setLocal(false);
            
            EntityEvent e = new EntityEvent(con);
            e.setEventType(EntityEvent.EventType.REGISTER);
            dispatcher.dispatchEvent(e);
            return true;
        } catch (Exception e) {
            logger.warn("Error occures while processing REGISTER :", e);
            return false;
        }
    }
    /**
     * Ignores its arguments and always returns 200 OK.
     */
    private int registration(ToHeader to, ContactHeader contact, int expires) {
        return Response.OK;
    }
}
