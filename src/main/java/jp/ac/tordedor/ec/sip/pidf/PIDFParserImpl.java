/*
 * A singleton that reads PIDF bytes into PIDFData with a namespace-aware DOM parser. It also turns
 * PIDFData into a remote EntityContainerImpl whose children are non-local EntityImpl objects.
 * SipCore.createURI turns the presentity and contact strings into SipURIs. parse throws on a root
 * that is not a PIDF presence element; it does not return null.
 */
package jp.ac.tordedor.ec.sip.pidf;

import java.io.ByteArrayInputStream;

import javax.sip.address.SipURI;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.sip.SipCore;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads PIDF documents, and makes the remote container and entities that one describes.
 */
public class PIDFParserImpl implements PIDFParser {
	private static final String NS = "urn:ietf:params:xml:ns:pidf";
	private static PIDFParserImpl instance = new PIDFParserImpl();

	private PIDFParserImpl() {
	}

	public static PIDFParserImpl getInstance() {
		return instance;
	}

	public PIDFData parse(byte[] data) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getLocalName and getNamespaceURI return null, and every
		// document would be rejected by the check below.
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data))
				.getDocumentElement();
		// Both the local name and the namespace must match, so a presence element outside the PIDF
		// namespace is refused.
		if (!"presence".equals(root.getLocalName()) || !NS.equals(root.getNamespaceURI()))
			throw new IllegalArgumentException("Not a PIDF document :" + root.getTagName());
		PIDFData pidf = new PIDFData(root.getAttribute("entity"));
		// Tuples are found at any depth under the root.
		NodeList tuples = root.getElementsByTagNameNS(NS, "tuple");
		for (int i = 0; i < tuples.getLength(); i++) {
			Element t = (Element) tuples.item(i);
			// Every tuple needs a contact element, and only the first one is read.
			Element contact = (Element) t.getElementsByTagNameNS(NS, "contact").item(0);
			String priority = contact.getAttribute("priority");
			NodeList note = t.getElementsByTagNameNS(NS, "note");
			// The status counts as open only if basic is exactly "open" after trimming. A missing
			// basic element gives closed. A missing priority attribute reads as an empty string
			// and gives 0, while "0.8" gives 0.8f. The note is kept untrimmed, unlike contact and
			// basic, and a missing id gives an empty string.
			pidf.addTuple(new PIDFData.Tuple(t.getAttribute("id"),
					"open".equals(text(t, "basic")), contact.getTextContent().trim(),
					priority.equals("") ? 0 : Float.parseFloat(priority),
					note.getLength() == 0 ? null : note.item(0).getTextContent()));
		}
		return pidf;
	}

	private static String text(Element e, String name) {
		NodeList list = e.getElementsByTagNameNS(NS, name);
		// Returns null when the element is absent; otherwise it returns the first match's text,
		// trimmed.
		return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
	}

	public EntityContainer makeEntityContainerFromPIDF(PIDFData pidfData) {
		SipCore core = SipCore.getInstance();
		EntityContainerImpl container = new EntityContainerImpl(core.createURI(pidfData.getPresentity()));
		// The container and its entities are marked non-local, because they come from another
		// node's presence.
		container.setLocal(false);
		for (PIDFData.Tuple t : pidfData.getTuples()) {
			SipURI uri = core.createURI(t.contact);
			EntityImpl e = new EntityImpl(uri);
			// The name is the user part of the contact URI, so a contact of sip:carol@h gives
			// carol.
			e.setName(uri.getUser());
			e.setTupleId(t.id);
			e.setPriority(t.priority);
			e.setDescription(t.note);
			e.setAlive(t.open);
			e.setLocal(false);
			// The link is set in both directions, so the entity's container and the container's
			// children agree.
			e.setParent(container);
			container.addChild(e);
		}
		return container;
	}
}
