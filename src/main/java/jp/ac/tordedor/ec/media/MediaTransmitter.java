/*
 * Default capture device names and media format strings, kept in public static fields that any
 * code may replace before capture starts.
 */
package jp.ac.tordedor.ec.media;

/**
 * JMFのキャプチャ設定。Mainがconfig/jmf.propertiesの値で上書きする.
 */
public class MediaTransmitter {
	public static String defaultVideoDeviceName = "vfw:Microsoft WDM Image Capture (Win32):0";
	public static String defaultAudioDeviceName = "JavaSound audio capture";
	public static String defaultVideoFormatString = "RGB";
	public static String defaultAudioFormatString = "LINEAR";
}
