package jp.ac.tordedor.ec.plugin.serial;

import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityEvent;

/**
 * Turns one line from the serial port into an event; SerialManager dispatches nothing when the
 * result is null.
 */
public interface SerialInputParser 
{
	/**
	 * The interface for parsing a messages generated from serial input.
	 * @param message - The messaged received by serial port
	 * @param source - The entity sending this message
	 * @return generated EntityEvent
	 */
	public EntityEvent parse(String message, Entity source);
}
