package net.sourceforge.jsdp;

import javax.sdp.SdpException;
import javax.sdp.SdpFactory;

/**
 * Stand-in for jSDP's SDPFactory (jSDP is served by no registry): hands the parsing to javax.sdp
 * of jain-sip-ri.
 */
public class SDPFactory {
    public static SessionDescription parseSessionDescription(String text) throws SDPParseException {
        try {
            return new SessionDescription(SdpFactory.getInstance().createSessionDescription(text));
        } catch (SdpException e) {
            throw new SDPParseException("Invalid SDP :" + text, e);
        }
    }
}
