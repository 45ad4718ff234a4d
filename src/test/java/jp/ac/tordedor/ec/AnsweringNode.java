package jp.ac.tordedor.ec;

import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.sip.SipCore;
import net.sourceforge.jsdp.SDPFactory;
import net.sourceforge.jsdp.SDPParseException;
import net.sourceforge.jsdp.SessionDescription;

/**
 * A node embedded through EntityCollaborator on the port args[0], under the parent args[1], with
 * an entity "carol" that answers offers and prints what it gets.
 */
public class AnsweringNode {
	public static void main(String[] args) {
		// Set before getInstance so the node starts with this expiry.
		SipCore.DEFAULT_EXPIRES = 3;
		EntityCollaborator ec = EntityCollaborator.getInstance(Integer.parseInt(args[0]));
		EntityImpl carol = new EntityImpl() {
			public SessionDescription receiveOffer(EntityEvent e) {
				try {
					// Answers every offer with a fixed session on 127.0.0.1.
					return SDPFactory.parseSessionDescription(
							"v=0\r\no=carol 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n");
				} catch (SDPParseException x) {
					return null;
				}
			}

			public void receiveMessage(EntityEvent e) {
				System.out.println("carol got " + e.getMessage());
			}

			public void receiveBye(EntityEvent e) {
				System.out.println("carol got BYE from " + e.getSource());
			}
		};
		carol.setName("carol");
		// Added before the parent is set, so carol is already among the node's entities then.
		ec.addEntity(carol);
		ec.setParentURI(args[1]);
	}
}
