/*
 * Checked exception that carries only a message string.
 */
package jp.ac.tordedor.ec.entity;

public class EntityException extends Exception {

	public EntityException(String msg) { super(msg); }

}
