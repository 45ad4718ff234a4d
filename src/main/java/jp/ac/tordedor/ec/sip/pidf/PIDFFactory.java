/*
 * Declares a contract for creating new PIDFData objects without naming their implementation.
 */
package jp.ac.tordedor.ec.sip.pidf;

public interface PIDFFactory {
	public PIDFData createPIDF();
}
