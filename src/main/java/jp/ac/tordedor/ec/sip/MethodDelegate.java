package jp.ac.tordedor.ec.sip;

import java.util.ArrayList;
import java.util.List;

import javax.sip.RequestEvent;
import javax.sip.address.SipURI;
import javax.sip.header.HeaderAddress;
import javax.sip.message.Message;

import jp.ac.tordedor.ec.EventDispatcher;
import jp.ac.tordedor.ec.TreeNode;
import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.sip.pidf.PIDFData;
import jp.ac.tordedor.ec.sip.pidf.PIDFParserImpl;

/**
 * Processor for the requests of one SIP method.
 */
abstract class MethodDelegate {
    protected SipCore core;
    protected EventDispatcher dispatcher;

    /**
     * The shared SipCore, and TupleSpaceAdapter as dispatcher; a delegate may set others.
     */
    MethodDelegate() {
        core = SipCore.getInstance();
        dispatcher = TupleSpaceAdapter.getInstance();
    }

    /**
     * Answers the request and dispatches what it carries.
     * @param evt the request
     * @return true if the request was processed
     */
    abstract boolean forward(RequestEvent evt);

    /**
     * The URI of a From or To header.
     * @param msg the request or response
     * @param header FromHeader.NAME or ToHeader.NAME
     * @return the URI
     */
    static SipURI uriOf(Message msg, String header) {
        // The header must be present and its URI a SipURI, or this throws.
        return (SipURI) ((HeaderAddress) msg.getHeader(header)).getAddress().getURI();
    }

    /**
     * The remote container that a PIDF describes, then its entities.
     * @param data the PIDF
     * @return the container and its entities
     */
    Entity[] makeEntitiesFromPIDF(PIDFData data) {
        EntityContainer con = PIDFParserImpl.getInstance().makeEntityContainerFromPIDF(data);
        List<Entity> entities = new ArrayList<Entity>();
        // The container is element 0 and its children follow in order, so a PIDF of 2 tuples gives
        // 3 entities.
        entities.add(con);
        for (TreeNode node : con.getChildNodes())
            entities.add((Entity) node);
        return entities.toArray(new Entity[entities.size()]);
    }
}
