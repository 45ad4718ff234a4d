package net.sourceforge.jsdp;

/**
 * Stand-in for jSDP's SessionDescription (jSDP is served by no registry): one session
 * description, parsed by javax.sdp of jain-sip-ri; toString gives its SDP text.
 */
public class SessionDescription {
    private final javax.sdp.SessionDescription sdp;

    SessionDescription(javax.sdp.SessionDescription sdp) {
        this.sdp = sdp;
    }

    public String toString() {
        return sdp.toString();
    }
}
