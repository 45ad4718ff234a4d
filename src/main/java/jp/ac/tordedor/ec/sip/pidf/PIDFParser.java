/*
 * Declares parsing raw bytes into PIDFData, whose result can then become an EntityContainer.
 */
package jp.ac.tordedor.ec.sip.pidf;

import jp.ac.tordedor.ec.entity.EntityContainer;

public interface PIDFParser {
	public PIDFData parse(byte[] data) throws Exception;
	public EntityContainer makeEntityContainerFromPIDF(PIDFData pidfData);
}
