/*
 * Turns entities.xml into unattached EntityImpl objects, one for each entity element in document
 * order. getElementsByTagName finds entity elements at any depth. Only the name and description
 * attributes are read.
 */
package jp.ac.tordedor.ec.entity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads entities.xml: {@code <entities><entity name="…" description="…"/>…</entities>}.
 */
public class EntityConfigParser {

	/**
	 * An empty file, as Main creates on the first run, holds no entities.
	 */
	public static Entity[] parse(String file)
			throws ParserConfigurationException, SAXException, IOException {
		File f = new File(file);
		// File.length is also 0 when the file does not exist, so a missing file yields no entities
		// instead of a parse error.
		if (f.length() == 0)
			return new Entity[0];
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f)
				.getElementsByTagName("entity");
		List<Entity> entities = new ArrayList<Entity>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			EntityImpl e = new EntityImpl();
			// An absent attribute leaves the EntityImpl default in place, since getAttribute would
			// return an empty string for it.
			if (node.hasAttribute("name"))
				e.setName(node.getAttribute("name"));
			if (node.hasAttribute("description"))
				e.setDescription(node.getAttribute("description"));
			entities.add(e);
		}
		return entities.toArray(new Entity[entities.size()]);
	}
}
