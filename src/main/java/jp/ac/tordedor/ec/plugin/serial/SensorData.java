/*
 * Read-only view of one sensor reading (type code, RSSI, value as text, sequence number, source
 * address and PAN id), plus a settable integer id.
 */
package jp.ac.tordedor.ec.plugin.serial;

public interface SensorData {

	public abstract String toString();

	public abstract int getSensorType();

	public abstract int getRssi();

	public abstract String getSensorValue();

	public abstract int getSeqNumber();

	public abstract int getSrcAddr();

	public abstract int getSrcPanId();

	public abstract void setId(int id);
	
	public abstract int getId();
}
