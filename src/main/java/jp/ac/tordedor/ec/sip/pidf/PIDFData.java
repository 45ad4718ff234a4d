/*
 * Holds a presentity and a mutable list of tuples. getTuples returns the live list, so changes
 * made through it alter toString, equals and hashCode. The XML is rebuilt on each toString call.
 * Because equality compares the serialized text, the same tuples in a different order are not
 * equal.
 */
package jp.ac.tordedor.ec.sip.pidf;

import java.util.ArrayList;
import java.util.List;

/**
 * One PIDF document (RFC 3863): the presentity and its tuples. toString gives the XML, and two
 * documents are equal when their XML is.
 */
public class PIDFData {

	/**
	 * One tuple: the presence of one entity.
	 */
	public static class Tuple {
		/**
		 * The fields are public and mutable. A null id or contact is printed as "null" through
		 * escape.
		 */
		public String id;
		public boolean open;
		public String contact;
		public float priority;
		public String note;

		public Tuple(String id, boolean open, String contact, float priority, String note) {
			this.id = id;
			this.open = open;
			this.contact = contact;
			this.priority = priority;
			this.note = note;
		}
	}

	private String presentity;
	private List<Tuple> tuples = new ArrayList<Tuple>();

	public PIDFData(String presentity) {
		this.presentity = presentity;
	}

	public String getPresentity() {
		return presentity;
	}

	public List<Tuple> getTuples() {
		return tuples;
	}

	public void addTuple(Tuple tuple) {
		tuples.add(tuple);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"")
				.append(escape(presentity)).append("\">\n");
		for (Tuple t : tuples) {
			sb.append("<tuple id=\"").append(escape(t.id)).append("\"><status><basic>")
					.append(t.open ? "open" : "closed").append("</basic></status>");
			// The priority is printed in Float's text form, so 0.5f gives 0.5 and 1 gives 1.0.
			sb.append("<contact priority=\"").append(t.priority).append("\">")
					.append(escape(t.contact)).append("</contact>");
			// A note element is written only when the note is not null. An empty note gives an
			// empty element.
			if (t.note != null)
				sb.append("<note>").append(escape(t.note)).append("</note>");
			sb.append("</tuple>\n");
		}
		return sb.append("</presence>\n").toString();
	}

	public boolean equals(Object obj) {
		return (obj instanceof PIDFData) && obj.toString().equals(toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * The & is replaced first, so the entities made by later replacements are not escaped again.
	 * For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null input becomes "null".
	 */
	private static String escape(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
