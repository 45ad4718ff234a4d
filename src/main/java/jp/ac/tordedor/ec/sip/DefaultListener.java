/*
 * Checks each incoming SIP request in a fixed order: method, headers, body and extensions. It
 * forwards the request to a RequestDelegate only if every check passes. A failed check sends its
 * own error response and throws; processRequest then logs the message and drops the request, so at
 * most one error response goes out. Responses skip all checks and go straight to a
 * ResponseDelegate. sipCore is fetched on the first request, and the check methods rely on that.
 */
package jp.ac.tordedor.ec.sip;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.ContentDispositionHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.RequireHeader;
import javax.sip.header.SupportedHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

/**
 * This is the default implementation of {@link SipListener}.
 * It can receive the REGISTER, INVITE, SUBSCRIBE, NOTIFY, and so on.
 * 
 *
 */
class DefaultListener implements SipListener {

    /**
     * The SIP methods accepted by this listener.
     */
    public static final List<String> supportMethods;
    static {
        // The accepted methods; headerInspection also accepts a Require option tag equal to one of
        // these names.
        String[] methods = {Request.INVITE, Request.MESSAGE, Request.SUBSCRIBE,
            Request.NOTIFY, Request.ACK, Request.REGISTER};
        // Arrays.asList gives a fixed-size list, so add or remove throws
        // UnsupportedOperationException.
        supportMethods = Arrays.asList(methods);
    }
  
   
    private SipCore sipCore;
    /**
     * Neither list is assigned in this class, so both stay null unless set elsewhere; a null value
     * makes the check that uses it take its short path.
     */
    protected List<String> extensions;
    protected List<String> requires;
    private static Logger logger = Logger.getLogger(DefaultListener.class);

    /**
     * Constructor for DefaultListener
     */
    public DefaultListener(){
    }

    /**
     * Gets every request that passes the four checks; resDelegate gets every response.
     */
    MethodDelegate delegate = new RequestDelegate();
    ResponseDelegate resDelegate = new ResponseDelegate();

    /* (non-Javadoc)
     * @see javax.sip.SipListener#processRequest(javax.sip.RequestEvent)
     */
    public void processRequest(RequestEvent evt)
    {
        // Must run before the checks, because each of them calls sipCore.sendResponse when it
        // rejects a request.
        if (sipCore == null)
            sipCore = SipCore.getInstance();
        Request req = evt.getRequest();
        FromHeader from = (FromHeader) req.getHeader(FromHeader.NAME);
        // Assumes the request has a From header.
        logger.info(evt.getRequest().getMethod() + " Message from: " + from.getAddress().getURI().toString());
        try
        {
            // Order matters: the first check that throws stops the chain, so later checks never
            // run and the delegate is never called.
            methodInspection(evt); //check method
            headerInspection(evt); //check uri-scheme, known header
            contentProcessing(evt);//check entity body
            applyingExtensions(evt);// supported/require headers

        } catch (Exception e)
        {
            // Only the message is logged; the response was already sent inside the failing check.
            logger.warn(e.getMessage());
            //error response
            return;
        }
        delegate.forward(evt);
    }
    
    
    public void processResponse(ResponseEvent evt)
    {
        Response res = evt.getResponse();
        ToHeader to = (ToHeader)res.getHeader(ToHeader.NAME);
        logger.info(res.getStatusCode() + " Response from: " + to.getAddress().toString());
        resDelegate.forward(evt);
    }

    public void processTimeout(TimeoutEvent evt)
    {

        Transaction transaction;
        if (evt.isServerTransaction()) {
            transaction = evt.getServerTransaction();
        } else {
            transaction = evt.getClientTransaction();
        }

    }

    public void processIOException(IOExceptionEvent evt)
    {

    }

    public void processTransactionTerminated(TransactionTerminatedEvent evt)
    {
        if (evt.isServerTransaction())
        {
        }
        else
        {
        }
    }

    public void processDialogTerminated(DialogTerminatedEvent evt)
    {
        logger.info("Dialog terminated :" + evt.getDialog());
    }
    
    /**
     * Rejects an unsupported method with 405 when a Require header is present.
     * @param evt
     * @throws SipException
     * @throws ParseException
     * @throws InvalidArgumentException
     */
    protected void methodInspection(RequestEvent evt)
        throws SipException, ParseException, InvalidArgumentException  {
        // Only requests with a Require header are checked. Without one, any method passes, so a
        // plain OPTIONS passes while an OPTIONS with Require gets 405.
        Request req = evt.getRequest();
        RequireHeader require = (RequireHeader) req.getHeader(RequireHeader.NAME);
        if (require == null)// this method is described an origin method
            return;
        String method = req.getMethod();
        if (!supportMethods.contains(method))  {
            sipCore.sendResponse(Response.METHOD_NOT_ALLOWED, req);
            throw new SipException("METHOD_NOT_ALLOWED :" + method);
        }
    }
    
    /**
     * Checks the URI scheme and the option tag of the Require header.
     * @param evt
     * @throws SipException
     * @throws ParseException
     * @throws InvalidArgumentException
     */
    protected void headerInspection(RequestEvent evt)
        throws SipException, ParseException, InvalidArgumentException {
        Request req = evt.getRequest();
        
        // check uri-scheme
        if (!checkURIScheme(req))  {
            sipCore.sendResponse(Response.UNSUPPORTED_URI_SCHEME, req);
            throw new SipException("UNSUPPORTED_URI_SCHEME :" + evt.getRequest().getRequestURI());
        }
        RequireHeader rHeader = (RequireHeader)req.getHeader(RequireHeader.NAME);
        if (rHeader == null) // TODO original method only
            return;    //unknown header
        // The Require option tag decides the outcome: a tag in extensions passes, and a tag equal
        // to a supported method name passes. Any other tag gets 420; for example, Require: 100rel
        // while extensions is null is rejected.
        String tag = rHeader.getOptionTag();
        if (extensions != null && extensions.contains(tag))    {
           
            if (extensions != null && extensions.contains(tag))
                return;
            if (this.mergeCheck(req))    {
                sipCore.sendResponse(Response.LOOP_DETECTED, req);
                return;
            }
            return;
            
        } else if (supportMethods.contains(tag))  {
            return;
        } else  {
            sipCore.sendResponse(Response.BAD_EXTENSION, req);
            throw new SipException("BAD_EXTENSION :" + tag);
        }
    }

    protected void contentProcessing(RequestEvent evt)
        throws SipException, ParseException, InvalidArgumentException  {
        Request req = evt.getRequest();
        byte[] raw = req.getRawContent();
        // Requests without a body pass, and so do bodies without a Content-Disposition; a
        // disposition whose handling is "required" gets 415.
        if (raw == null)
            return;
        ContentTypeHeader contentType = (ContentTypeHeader) req.getHeader(ContentTypeHeader.NAME);
        ContentDispositionHeader disposition = req.getContentDisposition();
        if (disposition == null)
            return;
        if ("required".equals(disposition.getHandling())) {
            sipCore.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE, req);
            throw new SipException("UNSUPPORTED_MEDIA_TYPE :" + contentType.toString());
        }
    }

    /**
     * Rejects the request with 421 when a required extension is not supported.
     * @param evt
     * @throws SipException
     * @throws ParseException
     * @throws InvalidArgumentException
     */
    protected void applyingExtensions(RequestEvent evt)
        throws SipException, ParseException, InvalidArgumentException    {
        Request req = evt.getRequest();
        SupportedHeader support = (SupportedHeader) req.getHeader(SupportedHeader.NAME);
        // When requires is null, every request passes this check.
        if (requires == null)
            return;
        if (!requires.contains(support)) {
            sipCore.sendResponse(Response.EXTENSION_REQUIRED, req);
            throw new SipException("EXTENSION_REQUIRED :" + requires.toString());
        }
    }
   
    /**
     * Accepts any URI the SIP stack parsed as SipURI, which covers both sip and sips.
     */
    private boolean checkURIScheme(Request req)    {
        URI uri = req.getRequestURI();
        if (uri instanceof SipURI)
            return true;
        return false;
    }
    
    /**
     * Not implemented 
     * @param req
     * @return a boolean which indicate the status of merge
     */
    protected boolean mergeCheck(Request req) {
        // Always reports that there is no merge.
        return false;
    }

    protected boolean checkContent(Request req) {
        // Always reports the content as acceptable.
        return true;
    }

    /**
     * Returns the shared static list itself.
     */
    public List getSupportMethods() {
        return supportMethods;
    }

    public List<String> getExtensions()
    {
        return extensions;
    }

    
    

    
}
