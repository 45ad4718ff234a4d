package net.sourceforge.jsdp;

/**
 * Stand-in for jSDP's SDPParseException (jSDP is served by no registry): text that is not SDP.
 */
public class SDPParseException extends Exception {
    public SDPParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
