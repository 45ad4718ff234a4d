package jp.ac.tordedor.ec.sip;

import gov.nist.javax.sip.address.SipUri;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TooManyListenersException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import jp.ac.tordedor.ec.EventDispatcher;
import jp.ac.tordedor.ec.TreeNode;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityEventDispatcher;
import jp.ac.tordedor.ec.entity.EntityListener;
import jp.ac.tordedor.ec.sip.pidf.PIDFData;
import jp.ac.tordedor.ec.sip.pidf.PIDFFactory;
import jp.ac.tordedor.ec.sip.pidf.PIDFFactoryImpl;

import net.sourceforge.jsdp.SessionDescription;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is core of the SIP module.
 *
 */
public class SipCore {
    private SipProvider provider;
    private SipListener sip_listener;
    private MessageFactory messageFactory;
    private AddressFactory addressFactory;
    private HeaderFactory headerFactory;
    private SipURI uri;
    private boolean initialized = false;
    /**
     * The configured address that getHostName and getIpAddress give instead of looking one up.
     */
    private String ip_address;
    private EntityContainer con;
    private static SipCore instance = new SipCore();
    public static int DEFAULT_EXPIRES = 60;
    public static String event_package ="presence";
    
    /**
     * Dialogs keyed by the URI of the remote party.
     * This table is shared by all SipCore instances.
     */
    private static Map<String, Dialog> dialogTable = new HashMap<String, Dialog>();
    private static final String pathname = "gov.nist";
    
    /**
     * udp, the transport of SIP.
     */
    public static String TRANSPORT = "udp";
    
    /**
     * Logger object. 
     */
    private static Log logger = LogFactory.getLog(SipCore.class);   
    
    /**
     * PIDFFactory, used by this class.
     */
    private PIDFFactory pidfFactory;    
    
    /**
     * Equivalent to the class of EntityListener
     */
    private EntityListener listener = new EntityEventListener();
    
    /**
     * Creates JAIN-SIP environment, using configuration file of JAIN-SIP.
     * Host name, IP address, and Communication port are explicitly specified.
     * @param hostname the host name
     * @param ipAddr the IP address
     * @param sip_port the communication port
     * @param sip_config the configuration file 
     * @throws SipException if the SIP stack could not be created
     * @throws IOException I/O exceptions for errors in reading configuration file
     * @throws ParseException  Exception thrown on an invalid Url
     * @throws InvalidArgumentException if an argument is invalid
     * @throws TooManyListenersException if there are too many listeners
     */
    
    public void initialize(
            String hostname, String ipAddr, int sip_port, String sip_config) 
    throws SipException, IOException, ParseException, InvalidArgumentException, TooManyListenersException {

        // A second call returns at once and ignores its arguments, so the stack, listening point
        // and listener are created only once per instance.
        if(provider != null)
            return;
        
        SipFactory sipFactory = SipFactory.getInstance();
        // The path name selects the NIST implementation of JAIN-SIP; the factories below and the
        // SipUri fallback in createURI both come from it.
        sipFactory.setPathName(pathname);
        
        Properties prop = new Properties();
        
        FileInputStream in = new FileInputStream(sip_config);
        try {
            prop.load(in);
        } finally {
            in.close();
        }
        
        
        SipStack sipStack = sipFactory.createSipStack(prop);
       
        
        addressFactory = sipFactory.createAddressFactory();
        uri = addressFactory.createSipURI(hostname, ipAddr + ":" + sip_port);
        
               
        logger.info("getHostAddress:" + "\t" +
                uri.toString());
        
        // The listening point binds the given address and port over UDP, and createRequest later
        // reads its address and port back into the Via header.
        ListeningPoint lp = sipStack.createListeningPoint(ipAddr, sip_port, TRANSPORT);      

        
        provider = sipStack.createSipProvider(lp);
        
        sip_listener = new DefaultListener();
        provider.addSipListener(sip_listener);
  
        messageFactory = sipFactory.createMessageFactory();
        headerFactory = sipFactory.createHeaderFactory();
       
        // Registering with the dispatcher lets this core receive entity events such as INIT,
        // MESSAGE, REGISTER and NOTIFY, which it turns into SIP traffic.
        EventDispatcher dispatcher = EntityEventDispatcher.getInstance();
        dispatcher.addEntityListener(listener);
        // This flag is set only after every factory exists; sendResponse(int, RequestEvent,
        // String) does nothing while it is false.
        initialized =true;
        
    }
    
    /**
     * Creates JAIN-SIP environment, using configuration file of JAIN-SIP.
     * IP address and Communication port are set to their default values.     
     * @param sip_config the configuration file 
     * @throws IOException I/O exceptions for errors in reading configuration file
     * @throws SipException if the SIP stack could not be created
     * @throws ParseException  Exception thrown on an invalid Url
     * @throws InvalidArgumentException if an argument is invalid
     * @throws TooManyListenersException if there are too many listeners
     * */
    public void initialize(String sip_config)
    throws IOException, SipException, ParseException, InvalidArgumentException, TooManyListenersException {
   
    ip_address = configuredAddress(sip_config);
    String hostname = getHostName();
    String ipAddr = getIpAddress(hostname);
    int port = ListeningPoint.PORT_5060;
    
    // The host name and the address are looked up separately, so they may come from different
    // network interfaces.
    initialize(hostname,ipAddr,port,sip_config);
    
    }

    /**
     * Creates JAIN-SIP environment, using configuration file of JAIN-SIP.
     * Communication port is explicitly specified.
     * @param port the communication port
     * @param sip_config the configuration file 
     * @throws IOException I/O exceptions for errors in reading configuration file
     * @throws SipException if the SIP stack could not be created
     * @throws ParseException  Exception thrown on an invalid Url
     * @throws InvalidArgumentException if an argument is invalid
     * @throws TooManyListenersException if there are too many listeners
     */
    public void initialize(int port, String sip_config)
    throws IOException, SipException, ParseException, InvalidArgumentException, TooManyListenersException {
    ip_address = configuredAddress(sip_config);
    String hostname = getHostName();
    String ipAddr = getIpAddress(hostname);
    
    initialize(hostname, ipAddr, port, sip_config);
    }

    /**
     * The address that javax.sip.IP_ADDRESS names in the configuration file, or null.
     * @param sip_config the configuration file
     * @throws IOException I/O exceptions for errors in reading configuration file
     */
    private String configuredAddress(String sip_config) throws IOException {
        Properties prop = new Properties();
        FileInputStream in = new FileInputStream(sip_config);
        try {
            prop.load(in);
        } finally {
            in.close();
        }
        return prop.getProperty("javax.sip.IP_ADDRESS");
    }

    /**
     * Singleton pattern.
     * @return the shared instance
     */
    public static SipCore getInstance() {
        return instance;
    }
    
    /**
     * Sets the EntityContainer that this SipCore represents
     * @param container EntityContainer that this SipCore represents
     */
    public void setEntityContainer(EntityContainer container) {
        this.con = container;
        // The container's URI replaces the one built in initialize, so requests and contacts made
        // after this call use the container's address.
        this.uri = con.getURI();
        // NOTIFY bodies in NotifyTask are built by this factory, so it must be set before
        // startNotify runs.
        this.pidfFactory = new PIDFFactoryImpl(con);
    }
 
    /**
     * Sends Response to a certain user, using the specified Request.
     * Used to send the Response in the Callback of JAIN-SIP.
     * @param num the code of Response
     * @param req the Request arrived 
     * @throws ParseException  Exception thrown on an invalid Url
     * @throws InvalidArgumentException if an argument is invalid
     * @throws SipException if the response could not be sent
     * */
    public void sendResponse(int num, Request req) throws ParseException, InvalidArgumentException, SipException {
        Response res = messageFactory.createResponse(num, req);
        FromHeader from = (FromHeader)res.getHeader(FromHeader.NAME); 
 
        // This assumes the response copied a From header from the request.
        logger.info("Sending Response (" + num + ") to " + from.getAddress());
        
        provider.sendResponse(res);     
    
    }

    /**
     * Sends Response to a certain user, using the specified Request.
     * Used to send the Response in the Callback of JAIN-SIP.
     * The user that the Request arrived are complemented by the argument.
     * @param num the code of Response
     * @param evt the RequestEvent, contains Request, ServerTransaction, etc. 
     * @param sender_uri the user that the Request arrived
     * @throws ParseException  Exception thrown on an invalid Url
     * @throws InvalidArgumentException if an argument is invalid
     * @throws SipException if the response could not be sent
     * */
    
    public void sendResponse(int num, RequestEvent evt, String sender_uri) 
    throws ParseException, SipException, InvalidArgumentException {
    
        if(!initialized)
            return;
        
        Request req = evt.getRequest();      
        Response res = messageFactory.createResponse(num, req); 
        
        if(req.getMethod().equals(Request.SUBSCRIBE)){
            this.prepareResponse(res);
            ExpiresHeader expiresHeader = req.getExpires();
            // The response grants one second less than the subscriber asked for, and never less
            // than 0. For example, a request with Expires 60 gets a response with Expires 59;
            // without Expires, DEFAULT_EXPIRES is granted.
            int expires = (expiresHeader != null) ? Math.max(expiresHeader.getExpires() - 1, 0) : DEFAULT_EXPIRES;
            res.setHeader(headerFactory.createExpiresHeader(expires));
        }

        ServerTransaction st = evt.getServerTransaction();
        // If the stack did not create a server transaction for this request, one is made here so
        // the response can still be sent statefully.
        if(st == null)
            st = provider.getNewServerTransaction(req);

        logger.info(  "Sending "
                + req.getMethod()
                + " Response to "
                + sender_uri);
        st.sendResponse(res);
                                                                                     
        // For INVITE-like requests the dialog is recorded only when the response is 100 Trying.
        // The server transaction is stored on the dialog so that receiveAnswer can later send the
        // 200 OK through it.
        if(!req.getMethod().equals(Request.SUBSCRIBE) && !req.getMethod().equals(Request.NOTIFY)){
            if(num == Response.TRYING){
                Dialog dialog = st.getDialog();
                // The table key is the sender URI string; a later request from the same URI
                // replaces the earlier dialog.
                this.dialogTable.put(sender_uri, dialog);
                dialog.setApplicationData(st);
            }
            
        }else  {
            // For SUBSCRIBE and NOTIFY the dialog is recorded for every response code. A SUBSCRIBE
            // event later finds the dialog here and starts NOTIFY on it.
            Dialog dialog = st.getDialog();
            this.dialogTable.put(sender_uri, dialog);
        }

    }
    
    /**
     * Prepare the Response
     * @param res the response
     * @throws ParseException  Exception thrown on an invalid Url
     * @throws InvalidArgumentException if an argument is invalid
     */
    private void prepareResponse( Response res ) throws ParseException, InvalidArgumentException {
        ToHeader to = (ToHeader)res.getHeader(ToHeader.NAME);
        Random rand = new Random();
        // A new dialog gets a To tag, a random number from 0 to 999998, which marks it on this
        // side; a request inside a dialog keeps the tag it has.
        if(to.getTag() == null)
            to.setTag(rand.nextInt(999999) + "");

        // The Contact uses the current uri, which is the container's URI once setEntityContainer
        // has been called.
        Address addr = addressFactory.createAddress(uri);
        ContactHeader contact = headerFactory.createContactHeader(addr);
        res.setHeader(contact);
     }
    
    /**
     * Send SIP request from this container to the target.
     * @param target the user who to send the message
     * @param method the SIP method of the message to be sent
     * @throws SipException if error occurred during sending a request
     */
    void sendRequest( Entity target, String method ) throws SipException {

        Request req = createRequest( target, con, method );
        
        if( method.equals(Request.REGISTER) ) {
            try {        
                
                // REGISTER asks for DEFAULT_EXPIRES seconds, 60 unless changed.
                ExpiresHeader expires = headerFactory.createExpiresHeader(DEFAULT_EXPIRES);
                req.setExpires(expires);
                
                Address contact_addr = addressFactory.createAddress(con.getURI());
                contact_addr.setDisplayName(con.getName());
                
                ContactHeader contact = headerFactory.createContactHeader(contact_addr);
                req.setHeader(contact);
                
            }catch( Exception e ) {
                // Only the message of any factory error is kept; the cause is not chained.
                throw new SipException(e.getMessage());
            }
            
        }else if(method.equals(Request.SUBSCRIBE)){    

            // The SUBSCRIBE carries this container's current presence as a PIDF body, so the other
            // side learns our state at the moment we subscribe.
            PIDFFactory pidf_fac = new PIDFFactoryImpl(con);
            PIDFData data = pidf_fac.createPIDF();
            try {        
                req.setContent(data.toString(),
                        headerFactory.createContentTypeHeader("application","pidf+xml"));
                ExpiresHeader expires = headerFactory.createExpiresHeader(DEFAULT_EXPIRES);
                req.setExpires(expires);
                
                // The Event header names the package in event_package ("presence").
                EventHeader event = headerFactory.createEventHeader(event_package);
                req.setHeader(event);
                
                Address contact_addr = addressFactory.createAddress(con.getURI());
                contact_addr.setDisplayName(con.getName());
                
                ContactHeader contact = headerFactory.createContactHeader(contact_addr);
                req.setHeader(contact);
                
            }catch( Exception e ) {
                throw new SipException(e.getMessage());
            }
        } 
        
        // Each request opens a new client transaction, because createRequest gives every request a
        // fresh Call-ID.
        ClientTransaction ct = provider.getNewClientTransaction(req);
        ct.sendRequest();
            
        logger.info("Sending " + method + " to " + target.getURI());
            
        // Only methods that create a dialog, such as SUBSCRIBE, return one here. REGISTER may
        // leave it null and then nothing is stored.
        Dialog dialog = ct.getDialog();
        if(dialog != null){
            dialogTable.put(target.getURI().toString(), dialog);
        }
    }
    
    /**
     * Send SIP message with body. 
     * The source and destination is specified by the arguments.
     * @param message the body of the message
     * @param target the user who send the message to 
     * @param source the user who send the message from
     * @param method the SIP method of the message to be sent
     * @throws SipException if error occurred during sending a request
     * @throws ParseException 
     */
    
    void sendRequest(String message, Entity target, Entity source, String method) 
    throws SipException, ParseException  {
    // Dialogs are keyed by the target URI string, the same key that sendResponse and receiveAck
    // use.
    String name = target.getURI().toString();
        
        // An INVITE starts a new dialog and carries the offer as SDP. The dialog is stored right
        // after sending so that BYE and ACK can find it later.
        if(method.equals(Request.INVITE)){
            // Create the request 
            Request req = createRequest(target, source, method);          
            Address contact_addr = addressFactory.createAddress(source.getURI());           
            ContactHeader contact = headerFactory.createContactHeader(contact_addr);
            req.setHeader(contact);  
            
            req.setContent(
                    message,
                    headerFactory.createContentTypeHeader("application","sdp"));
    
            ClientTransaction ct = provider.getNewClientTransaction(req);
            ct.sendRequest();
            
            dialogTable.put(name, ct.getDialog());
                
        }else if(method.equals(Request.MESSAGE)){
            Request req = createRequest(target, source, method);
            FromHeader from = (FromHeader)req.getHeader(FromHeader.NAME);
            Address addr =  addressFactory.createAddress(source.getURI()); 
            addr.setDisplayName(source.getFullyQualifiedName());
            from.setAddress(addr);          
            req.setContent(
                    message,
                    headerFactory.createContentTypeHeader("text","plain"));
            provider.sendRequest(req);
            
        }else {
            // Any other method, for example BYE, must follow an earlier INVITE or SUBSCRIBE to the
            // same URI that stored a dialog. The request is built inside that dialog, so it keeps
            // its Call-ID, tags and CSeq order.
            Dialog dialog = dialogTable.get(name);
            Request req = dialog.createRequest(method);        
            ClientTransaction ct = provider.getNewClientTransaction(req);
            dialog.sendRequest(ct);
        } 
    }
    
    /**
     * This generator is shared by createRequest for From tags.
     */
    Random rand = new Random();
    /**
     * Only one NotifyTask is kept; startNotify cancels the one before it, and refresh and
     * removedEntity act only on the latest one.
     */
    NotifyTask task; 

    /**
     * Creates Request's header to be sent.
     * The source and destination is specified by the arguments.
     * @param target the user who send the message to 
     * @param source the user who send the message from
     * @param method the Request's method
     * @return a Request's Object with its parameters is set
     * @throws SipException if the request could not be created
     * */
    private Request createRequest( EntityListener target, Entity source, String method ) throws SipException {
        
        Address toAddress = addressFactory.createAddress(target.getURI());
        String branch = null;
        // The From tag is a random number from 0 to 99999999.
        String tag = rand.nextInt(100000000) + "";
        
        try {
            ToHeader to = headerFactory.createToHeader(toAddress, null);
            Address fromAddress = addressFactory.createAddress(source.getURI());
            fromAddress.setDisplayName(source.getName());
            
            FromHeader from = headerFactory.createFromHeader(fromAddress, tag);
            
            // CSeq always starts at 1, because every request built here opens a new Call-ID.
            CSeqHeader cSeq = headerFactory.createCSeqHeader(1L, method);
    
            CallIdHeader callId = provider.getNewCallId(); 
    
            // 70 is the usual Max-Forwards starting value for SIP requests.
            MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);
                                
            ArrayList<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();        
            String ipAddr = provider.getListeningPoint(TRANSPORT).getIPAddress();
            int port = provider.getListeningPoint(TRANSPORT).getPort();
            // The branch is passed as null here; the Via still takes its address and port from the
            // UDP listening point.
            ViaHeader viaHeader = headerFactory.createViaHeader(ipAddr, port, TRANSPORT, branch);
            viaHeaders.add(viaHeader);                                                 
             
            Request req = messageFactory.createRequest(
                 to.getAddress().getURI(),
                method,
                callId,
                cSeq,
                from,
                to,
                viaHeaders,
                maxForwards);       
            
            return req;
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new SipException(e.getMessage());
        }
    }
    
    /**
     * starts Notify-Task, for each user 
     * @param sender_name the sender's URI
     * @param dialog the Dialog 
     * @throws ParseException  Exception thrown on an invalid Url
     */

    void startNotify(String sender_name, Dialog dialog) throws ParseException {

        logger.info("Start NotifyTask to:" + sender_name);
        // Each call creates a new task and timer; the earlier one stops, so only the newest one
        // sends NOTIFY.
        if(task != null)
            task.timer.cancel();
        task = new NotifyTask(dialog);
        task.start();
    }
    
    /**
     * Refresh the expires time 
     */  
    public void refresh() {
        if(task != null){
            logger.info("Refresh expires.");
            // This marks the current subscription alive, so the next timer run sends a NOTIFY
            // instead of expiring it.
            task.refresh();
        }
        
    }
    
    /**
     * Send NOTIFY periodically to the specified user.
     */
    private class NotifyTask extends TimerTask {

        private static final String eventPackage = "presence";
        private PIDFData temp = null;
        private Dialog dialog;
        private boolean alive = false;
        private Timer timer;
        private Address fromAddress;
        
        public NotifyTask(Dialog dialog) throws ParseException {
            this.dialog = dialog;
            alive = true;
            fromAddress = addressFactory.createAddress(con.getURI());
            fromAddress.setDisplayName(con.getName());
               
        }
        
        public void start(){
            // The daemon timer does not keep the JVM running.
            timer = new Timer(true);
            // The first NOTIFY goes out after 1 second, then one every DEFAULT_EXPIRES * 1000 ms,
            // which is 60000 ms by default.
            timer.schedule(this, 1000, DEFAULT_EXPIRES * 1000);
        }
        
        /**
         * Run this task.
         */        
        public void run() {

            try{
                sendNotify();
                
                
            }catch(Exception e){
                // Errors are only logged, so the timer keeps running after a failed NOTIFY.
                logger.warn("Error while sending NOTIFY MESSAGE", e);
            } 
        }
   
        /**
         * Send Notify message to the specified user(dialog)
         * @throws SipException if error occurred while sending NOTIFY
         * @throws ParseException if the Subscription-State is not valid
         */
        public void sendNotify()
        throws SipException, ParseException {

            Request notify = dialog.createRequest(Request.NOTIFY);

            SubscriptionStateHeader state = 
            headerFactory.createSubscriptionStateHeader("Active");

            EventHeader event = headerFactory.createEventHeader(eventPackage);
            PIDFData pidf = pidfFactory.createPIDF();
            
            // The state, event header and PIDF body are attached only when the presence differs
            // from temp. Otherwise the NOTIFY is sent without them.
            if( temp == null || !temp.equals(pidf) ) {
                ContentTypeHeader contentType 
                    = headerFactory.createContentTypeHeader("application","pidf+xml");
    
                notify.addHeader(state);
                notify.addHeader(event);
                notify.setContent(pidf.toString(), contentType);
            }
            
            // The client transaction is created before the alive check, so it exists even when the
            // branch below expires the subscription instead.
            ClientTransaction ct = provider.getNewClientTransaction(notify);
            if(alive){
                logger.info("Sending NOTIFY to " + dialog.getRemoteTarget());
                dialog.sendRequest(ct);
                alive = false;
            }else{
                logger.info("Expires out, remove Parent");
                timer.cancel();    
                // This assumes the container's parent is an EntityContainer.
                EntityEvent evt = new EntityEvent((EntityContainer)con.getParent());
                evt.setEventType(EntityEvent.EventType.REMOVE);
                EventDispatcher dispatcher = EntityEventDispatcher.getInstance();
                // The dialog is deleted before the REMOVE event is dispatched, so removedEntity no
                // longer finds an active dialog for it.
                dialog.delete();
                dispatcher.dispatchEvent(evt);
            }
        }
        
        public void refresh(){
            alive = true;
        }
    }
    
    public SipURI createURI(String uri_str){
        
        try {
            SipURI uri = null;
            // Before initialize has run there is no AddressFactory, so the string is parsed by
            // hand.
            if(addressFactory != null) {
                URI temp = addressFactory.createURI(uri_str );
                
                if(!temp.isSipURI()) {
                    throw new IllegalArgumentException( temp.toString() +" is not valid SIP URI.");
                }
                
                uri = (SipURI)temp; 
            }else {
                uri = new SipUri();
                // The string is split on '@' and ':'. For "sip:alice@host:5060" the tokens are
                // sip, alice, host and 5060. The port must be present, because a missing token
                // makes nextToken throw. Only the "sip" and "pres" schemes are accepted.
                StringTokenizer st = new StringTokenizer(uri_str,"@:");
                String scheme = st.nextToken();
                if(scheme.equals("sip") || scheme.equals("pres") ) {    
                    String user =st.nextToken();
                    String host = st.nextToken();
                    int port = Integer.parseInt(st.nextToken());

                    uri.setUser(user);
                    uri.setHost(host);
                    uri.setPort(port);
                }else  {              
                    throw new IllegalArgumentException("Bad uri scheme :" + scheme);
                  }
            }
            return uri;
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad uri :" + uri_str, e);
        }        
    } 
    
    /**
     * Listen events that occur on the content of EntityEventDispatcher.     
     */
    private class EntityEventListener implements EntityListener {
        
        /**
         * Container timers started from NOTIFY events run on this pool, so each one gets its own
         * thread.
         */
        ExecutorService ex = Executors.newCachedThreadPool();
        
        /* (non-Javadoc)
         * @see jp.ac.tordedor.ec.entity.EntityListener#receiveMessage(EntityEvent)
         */
        public  void receiveMessage(EntityEvent e){
            EntityListener target = e.getTarget();           
           
            switch(e.getEventType()){
                case INIT: {
                    try {
                        // INIT makes the target register through the shared instance.
                        SipCore.getInstance().sendRequest((Entity)e.getTarget(),Request.REGISTER);
                    } catch (SipException se) {        
                        logger.error( "Error while sending REGISTER to " + target.toString(),
                                      se );
                    }
                    break;
                }
                
                case MESSAGE: {
                    // A broadcast goes only to entries that are not local and are
                    // EntityContainers; plain entities are skipped without logging.
                    if( e.isBroadcast() ) {
                        Set<Entity> entities = con.getEntities(); 
                        Iterator<Entity> iter = entities.iterator(); 
                        
                        while(iter.hasNext()){
                            target = iter.next(); 
                            if(target.isLocal())
                                continue;
                            
                            if( target instanceof EntityContainer ) {
                                try {
                                    Request req = SipCore.instance.createRequest(target, con, Request.MESSAGE);    
                                    req.setContent( e.getMessage(),
                                                    headerFactory.createContentTypeHeader("text","plain") );
                                    provider.sendRequest(req);
                                }catch( Exception e1 ) {        
                                    logger.warn("Error while sending MESSAGE to " + target, e1);
                                }
                            }else {
                                continue;
                            }  
                                
                            logger.info("Send MESSAGE to " + target.getURI());    
                        }     
                    }else {                         
                        Entity source = (Entity) e.getSource();               
                        Set<TreeNode> set = con.getChildNodes();
                        
                        // A directed message is sent only when a local source writes to a remote
                        // target. The target must be known to this container but not be a direct
                        // child of it or the container itself.
                        if(source.isLocal() && !target.isLocal()){ // If the event is generated by local node.

                        if( !set.contains(target) && con.include((TreeNode)target) && !target.equals(con)){
                            try {
                                Request req = SipCore.instance.createRequest(target, con,Request.MESSAGE);    
                                req.setContent( e.getMessage(),
                                                headerFactory.createContentTypeHeader("text","plain") );
                                provider.sendRequest(req);
                            }catch( Exception e1 ) {        
                                logger.warn("Error while sending MESSAGE to " + target, e1);
                            }

                            logger.info("Send MESSAGE to " + target.getURI());    
                        }else {
                            logger.info("No External Entry :" + target.getURI()); 
                        }
                     }
                    }
                    break;
               } 
            }
        }
        
        /* (non-Javadoc)
         * @see jp.ac.tordedor.ec.entity.EntityListener#receiveOffer(EntityEvent)
         */        
        public SessionDescription receiveOffer(EntityEvent evt) {
            // A local target needs no SIP, so the offer goes out as an INVITE only for a remote
            // target.
            Entity target = (Entity)evt.getTarget();
            
            if(target.isLocal()){
                return null;
            } 
            
            Entity source = (Entity)evt.getSource();
            
            try {
                SipCore.getInstance().sendRequest(
                    evt.getSessionDescription().toString(), 
                    target,
                    source,
                    Request.INVITE);
            } catch (Exception e) {
                logger.warn("Error while sending INVITE to " + target, e);
            }

            // The answer arrives later through SIP, so null is always returned here.
            return null;
        }
        /* (non-Javadoc)
         * @see jp.ac.tordedor.ec.entity.EntityListener#receiveBye(EntityEvent)
         */
        public void receiveBye(EntityEvent evt){
                Entity target = (Entity)evt.getTarget();
                if(target.isLocal()){
                    return ;
                }
            
                Entity source = (Entity)evt.getSource();
            try {
                // The BYE goes through the dialog stored for the target, so an INVITE dialog must
                // already exist.
                SipCore.getInstance().sendRequest(
                "", 
                target,
                source,
                Request.BYE);
            } catch (Exception e) {
                logger.warn("Error while sending BYE to " + target, e);
            }
            
        }

        /* (non-Javadoc)
         * @see jp.ac.tordedor.ec.entity.EntityListener#receiveAnswer(EntityEvent)
         */        
        public void receiveAnswer(EntityEvent e){
            Entity source = (Entity)e.getSource();    
            Request req = e.getRequest();
            Response res = null;
            if( req == null )
                return;
            
            try {
                // The 200 OK is built from the original request, so it copies that request's
                // headers.
                res = messageFactory.createResponse(Response.OK, req);
      
                if( e.getSessionDescription() != null ) {
                    
                    ContentTypeHeader type = 
                            headerFactory.createContentTypeHeader( "application", "sdp" );
                    res.setContent( e.getSessionDescription().toString(), type );
                }
                
                Address contact_addr = addressFactory.createAddress(source.getURI());
                contact_addr.setDisplayName(source.getName());
                
                ContactHeader contact = headerFactory.createContactHeader(contact_addr);
                res.setHeader(contact); 
                
                Entity target = (Entity) e.getTarget();
                String uri = target.getURI().toString();
                
                Dialog dialog = dialogTable.get(uri);
                // This relies on sendResponse having stored the server transaction when it
                // answered the INVITE with 100 Trying.
                ServerTransaction st = (ServerTransaction)dialog.getApplicationData();
                
                st.sendResponse(res);
                logger.info("Sending Response 200(OK) to " + uri);
                
            }catch( Exception e1 ) {
                logger.warn( "Error while creating Response", e1 );
            }
        }

        /* (non-Javadoc)
         * @see jp.ac.tordedor.ec.entity.EntityListener#addedNewEntity(EntityEvent)
         */        
        public void addedNewEntity(EntityEvent e) {
            switch(e.getEventType()){
                case REGISTER:{ 
                    // A REGISTER from an entity is answered by subscribing to its presence.
                    Entity target = (Entity) e.getSource(); 
                    try {
                        sendRequest(target, Request.SUBSCRIBE);
                    }catch( SipException e1 ) {        
                        logger.warn("Error while sending SUBSCRIBE to " + target.getURI(), e1);
                    }
                    break;
                }
                   
                case NOTIFY: {
                    String target_uri = e.getFrom().toString(); 

                    // If the container is gone, its subscription has already expired and the
                    // NOTIFY is ignored.
                    EntityListener temp = con.getEntity(target_uri);
                    
                    if(temp == null ) {
                        logger.warn("Already expires out :" + target_uri);
                        return;
                    }
                    
                    EntityContainerImpl target_container = (EntityContainerImpl)temp;

                    // A running container has its timer refreshed; a stopped one is started on
                    // the pool. Either way the event falls through to ADD, so its presence is
                    // forwarded and a child that joined later learns it too.
                    if(target_container.isRunning()) {
                        target_container.refresh();
                        logger.info("Refresh timer :" + target_container);
                    }else {
                        ex.execute(target_container);
                        logger.info("Running timer :" + target_container);
                    }
                    // falls through to ADD
                }
                case ADD: { 
                    // ADD forwards only events whose source is not an Entity.
                    if(e.getSource() instanceof Entity) {
                        return;
                    }
                    
                    String target_uri = e.getFrom().toString();
                    String pidf = e.getMessage();

                    Set<String> set = dialogTable.keySet();
                    Iterator<String> iter = set.iterator();

                    while(iter.hasNext()){
                        String uri = iter.next();
                        // The presence is sent to every dialog except the one of its own sender.
                        if(uri.equals(target_uri)) //exclude the same target_uri, if not exists do not exclude anything
                            continue;
                        // Presence goes only into the dialogs of containers: a session's dialog
                        // would bring it back.
                        if(!(con.getEntity(uri) instanceof EntityContainer))
                            continue;
                        
                        Dialog dialog = dialogTable.get(uri);
                            
                        try{
                            Request req = dialog.createRequest(Request.MESSAGE);
                            ClientTransaction ct = provider.getNewClientTransaction(req);
                            req.setContent( 
                                pidf,
                                headerFactory.createContentTypeHeader("application","pidf+xml")
                            );
                            dialog.sendRequest(ct);
                            logger.info("Forwarding PIDF to :" + uri); 
                        }catch(Exception e1){
                            logger.error("Error while sending MESSAGE message to " + uri, e1);   
                        }
                    }
                    break;
                } 
                case SUBSCRIBE: {
                    String target_uri = e.getFrom().toString(); 
                    
                    // The dialog was stored when the SUBSCRIBE response was sent.
                    Dialog dialog = dialogTable.get(target_uri);
                    
                    try {
                        startNotify(target_uri, dialog);
                    } catch ( ParseException e2 ) {        
                        logger.warn("Error while sending NOTIFY to " + target_uri, e2);
                    }
                    break;
                }
                default: {
                    logger.warn("Invalid Operation");
                }
            }
        }

        public SipURI getURI() {
            return null;
        }

        /* (non-Javadoc)
         * @see jp.ac.tordedor.ec.entity.EntityListener#receiveAck(EntityEvent)
         */        
        public void receiveAck(EntityEvent e) {
            Entity target = (Entity) e.getTarget();
            Dialog dialog = dialogTable.get(target.getURI().toString());         
            try {
                // The ACK uses the dialog's local sequence number, so it matches the CSeq of the
                // INVITE it acknowledges.
                Request ack = dialog.createAck(dialog.getLocalSeqNumber());
                logger.info("Send ACK to " + dialog.getRemoteTarget());
                dialog.sendAck(ack);
            }catch( Exception e1 ) {        
                logger.warn( "Error while sending ACK", e1 );
            }          
        }

        /* (non-Javadoc)
         * @see jp.ac.tordedor.ec.entity.EntityListener#removedEntity(EntityEvent)
         */        
        public void removedEntity(EntityEvent evt) {
        	// This local con hides the field; the field is reached through instance.con.
        	EntityContainer con = (EntityContainer)evt.getSource();
        	PIDFFactory fac = new PIDFFactoryImpl(con);
        	PIDFData data = fac.createPIDF();
        	String key = con.getURI().toString();
        	
        	// Containers are compared by reference. When the parent of this container is removed,
        	// only the NOTIFY task reference is dropped; for others the dialog is also deleted.
        	if(con == instance.con.getParent()){
        	    instance.task = null;
        	    dialogTable.remove(key);
        	}else{	
                Dialog dialog = dialogTable.get(key);
                if(dialog != null)
                    dialog.delete();	
        	    dialogTable.remove(key);
        	}
        	
            // The removed container's PIDF is then sent to every remaining dialog, so peers learn
            // of the removal.
            Set<String> set = dialogTable.keySet();
            Iterator<String> iter = set.iterator();
        	
            while(iter.hasNext()){
                String uri = iter.next();
                Dialog dialog = dialogTable.get(uri);
                        
                try{
                    Request req = dialog.createRequest(Request.MESSAGE);
                    ClientTransaction ct = provider.getNewClientTransaction(req);
                    req.setContent(data, 
                    headerFactory.createContentTypeHeader("application","pidf+xml"));
                    dialog.sendRequest(ct);
                    logger.info("Sending PIDF to :" + uri);    
                }catch(Exception e1){
                    logger.error("Error while sending MESSAGE message to " + uri, e1);     
                }
            }
        }

        public boolean isLocal() {
           return false;
        }

        public void setURI(SipURI uri) {
        }
    }

    /**
     * Gets host name
     * @return the host name
     * @throws IOException
     */
    private String getHostName() throws IOException{
       if(ip_address != null)
           return InetAddress.getByName(ip_address).getHostName();
       String name = "";

       Enumeration enuIfs = NetworkInterface.getNetworkInterfaces();
    
       if (enuIfs != null) {
           while (enuIfs.hasMoreElements()) {

               NetworkInterface ni = (NetworkInterface)enuIfs.nextElement();

               // The loopback interface "lo" is skipped.
               if(ni.getName().equals("lo"))
            continue;
               
               Enumeration enuAddrs = ni.getInetAddresses();

               while (enuAddrs.hasMoreElements()) {
                   InetAddress in4 = (InetAddress)enuAddrs.nextElement();
                   if (in4 instanceof Inet4Address) {
                       // The first IPv4 address of each interface is taken, but the outer loop
                       // goes on. The host name of the last interface with an IPv4 address is
                       // returned, or an empty string if there is none.
                       name = in4.getHostName();                       
                       break;
                   }
               }
           }
           return name;
       }
       return name;    
    }

    /** 
       * Get my ip address.
       *
       * @return my ip address or an empty string
       * @throws IOException 
       */
       private String getIpAddress(String name) throws IOException{
          if(ip_address != null)
              return ip_address;
          String address = "";

          Enumeration enuIfs = NetworkInterface.getNetworkInterfaces();
 
          if (enuIfs != null) {
            while (enuIfs.hasMoreElements()) {

               NetworkInterface ni = (NetworkInterface)enuIfs.nextElement();
               Enumeration enuAddrs = ni.getInetAddresses();
               
               boolean flag = false;
                
               while (enuAddrs.hasMoreElements()) {                 
                   InetAddress in4 = (InetAddress)enuAddrs.nextElement();
                   
                   // Loopback addresses are skipped, and the first IPv4 address of the first
                   // interface that has one is returned at once.
                   if(ni.getName().equals("lo"))
                       continue;
                   
                   if (in4 instanceof Inet4Address) {
                       address = in4.getHostAddress();
                        flag = true;
                        break;
                    }
                    if(flag)
                        break;
                }
               
                if(flag){
                    return address;
                }
            }
            return address;
        }
        // An empty string means no IPv4 address was found.
        return address;
    }
    
       /**
        * Get SIP URI
        * @return the URI
        */
 public SipURI getURI() {
     return uri;
 }   
}
