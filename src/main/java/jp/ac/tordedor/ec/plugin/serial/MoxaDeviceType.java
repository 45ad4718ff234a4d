/*
 * Integer codes for device kinds: 0 is the null type, 1 to 15 are sensor kinds and 16 and 17 are
 * actuator kinds. DEVICE_TYPE_SIZEOF is the count of codes, and getSensorTypeString turns a code
 * back into the name of its constant, for example 5 becomes "SENSOR_TYPE_TEMPERATURE".
 */
package jp.ac.tordedor.ec.plugin.serial;

public class MoxaDeviceType {
	static public final int DEVICE_TYPE_NULL = 0;
	static public final int SENSOR_TYPE_COLOR = 1;
	static public final int SENSOR_TYPE_INFRARED = 2;
	static public final int SENSOR_TYPE_SGAS = 3;
	static public final int SENSOR_TYPE_HUMIDITY = 4;
	static public final int SENSOR_TYPE_TEMPERATURE = 5;
	static public final int SENSOR_TYPE_MIC = 6;
	static public final int SENSOR_TYPE_AIRPRESSURE = 7;
	static public final int SENSOR_TYPE_PRESSURE = 8;
	static public final int SENSOR_TYPE_ACCE = 9;
	static public final int SENSOR_TYPE_GYRO = 10;
	static public final int SENSOR_TYPE_BEND = 11;
	static public final int SENSOR_TYPE_TOUCH = 12;
	static public final int SENSOR_TYPE_PUSH = 13;
	static public final int SENSOR_TYPE_SLIDER = 14;
	static public final int SENSOR_TYPE_ROTATION = 15;
	static public final int ACTUATOR_TYPE_LED = 16;
	static public final int ACTUATOR_TYPE_LED2 = 17;
	
	/**
	 * Equals the highest code (17) plus one, so valid codes run from 0 to DEVICE_TYPE_SIZEOF - 1
	 * and it can size an array indexed by code.
	 */
	public static final int DEVICE_TYPE_SIZEOF = 18;
	/**
	 * Maps a code through the switch to the exact name of its constant; the result is the
	 * identifier text, not a display label.
	 */
	@SuppressWarnings("unused")
	public static String getSensorTypeString(int type) {
		// Kept as the return value when no case matches.
		String retval = "";
		switch(type) {
		case MoxaDeviceType.DEVICE_TYPE_NULL:
			retval = "DEVICE_TYPE_NULL";
			break;
		case MoxaDeviceType.SENSOR_TYPE_COLOR:
			retval = "SENSOR_TYPE_COLOR";
			break;
		case MoxaDeviceType.SENSOR_TYPE_INFRARED:
			retval = "SENSOR_TYPE_INFRARED";
			break;
		case MoxaDeviceType.SENSOR_TYPE_SGAS:
			retval = "SENSOR_TYPE_SGAS";
			break;
		case MoxaDeviceType.SENSOR_TYPE_HUMIDITY:
			retval = "SENSOR_TYPE_HUMIDITY";
			break;
		case MoxaDeviceType.SENSOR_TYPE_TEMPERATURE:
			retval = "SENSOR_TYPE_TEMPERATURE";
			break;
		case MoxaDeviceType.SENSOR_TYPE_MIC:
			retval = "SENSOR_TYPE_MIC";
			break;
		case MoxaDeviceType.SENSOR_TYPE_AIRPRESSURE:
			retval = "SENSOR_TYPE_AIRPRESSURE";
			break;
		case MoxaDeviceType.SENSOR_TYPE_PRESSURE:
			retval = "SENSOR_TYPE_PRESSURE";
			break;
		case MoxaDeviceType.SENSOR_TYPE_ACCE:
			retval = "SENSOR_TYPE_ACCE";
			break;
		case MoxaDeviceType.SENSOR_TYPE_GYRO:
			retval = "SENSOR_TYPE_GYRO";
			break;
		case MoxaDeviceType.SENSOR_TYPE_BEND:
			retval = "SENSOR_TYPE_BEND";
			break;
		case MoxaDeviceType.SENSOR_TYPE_TOUCH:
			retval = "SENSOR_TYPE_TOUCH";
			break;
		case MoxaDeviceType.SENSOR_TYPE_PUSH:
			retval = "SENSOR_TYPE_PUSH";
			break;
		case MoxaDeviceType.SENSOR_TYPE_SLIDER:
			retval = "SENSOR_TYPE_SLIDER";
			break;
		case MoxaDeviceType.SENSOR_TYPE_ROTATION:
			retval = "SENSOR_TYPE_ROTATION";
			break;
		case MoxaDeviceType.ACTUATOR_TYPE_LED:
			retval = "ACTUATOR_TYPE_LED";
			break;
		case MoxaDeviceType.ACTUATOR_TYPE_LED2:
			retval = "ACTUATOR_TYPE_LED2";
			break;
		default:
			// For a code outside 0 to 17, this throws AssertionError only when the JVM runs with
			// assertions enabled (-ea); otherwise the method returns the initial value of retval.
			assert(false);
		}
		return retval;
	}
}
