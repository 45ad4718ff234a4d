package jp.ac.tordedor.ec.sip.pidf;

import jp.ac.tordedor.ec.TreeNode;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;

/**
 * Makes the PIDF of a container: a tuple for each of its child entities, open while the entity
 * and the container are alive.
 */
public class PIDFFactoryImpl implements PIDFFactory {
	private EntityContainer container;

	public PIDFFactoryImpl(EntityContainer container) {
		this.container = container;
	}

	public PIDFData createPIDF() {
		PIDFData data = new PIDFData(container.getURI().toString());
		for (TreeNode node : container.getChildNodes()) {
			Entity e = (Entity) node;
			// Falls back to the name when no tuple id is set; a null name gives the id "null".
			String id = (e.getTupleId() != null) ? e.getTupleId() : String.valueOf(e.getName());
			// A container that is not alive reports every tuple closed; each child must have a
			// URI.
			data.addTuple(new PIDFData.Tuple(id, e.isAlive() && container.isAlive(),
					e.getURI().toString(), e.getPriority(), e.getDescription()));
		}
		return data;
	}
}
