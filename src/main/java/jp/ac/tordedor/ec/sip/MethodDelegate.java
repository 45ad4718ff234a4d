package jp.ac.tordedor.ec.sip;

import java.util.ArrayList;
import java.util.List;

import javax.sip.RequestEvent;

import jp.ac.tordedor.ec.EventDispatcher;
import jp.ac.tordedor.ec.TreeNode;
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
     * Answers the request and dispatches what it carries.
     * @param evt the request
     * @return true if the request was processed
     */
    abstract boolean forward(RequestEvent evt);

    /**
     * The remote container that a PIDF describes, then its entities.
     * @param data the PIDF
     * @return the container and its entities
     */
    Entity[] makeEntitiesFromPIDF(PIDFData data) {
        EntityContainer con = PIDFParserImpl.getInatance().makeEntityContainerFromPIDF(data);
        List<Entity> entities = new ArrayList<Entity>();
        entities.add(con);
        for (TreeNode node : con.getChildNodes())
            entities.add((Entity) node);
        return entities.toArray(new Entity[entities.size()]);
    }
}
