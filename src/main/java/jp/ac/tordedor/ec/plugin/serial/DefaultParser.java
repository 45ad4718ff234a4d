package jp.ac.tordedor.ec.plugin.serial;

import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityEvent;

/**
 * This is the implementation of {@link SerialInputParser}.
 * It does nothing, but only generate a {@link EntityEvent}.
 * 
 *
 */
public class DefaultParser implements SerialInputParser
{
	static int num = 0;

	/**
	 * Do nothing, but generate a {@link EntityEvent}.
	 * @param message - the message received from Serial Input
	 * @param source - the source of the message
	 * @return parsed entity event.
	 */
	public EntityEvent parse(String message, Entity source) {
		// Every line, including an empty or null one, becomes an event; this parser never returns
		// null.
		EntityEvent evt = new EntityEvent(message, null, source);
		evt.setBroadcast(true);
		return evt;
	}
}
