package jp.ac.tordedor.ec.plugin.serial;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;

import jp.ac.tordedor.ec.EventSource;
import jp.ac.tordedor.ec.Main;
import jp.ac.tordedor.ec.db.DatabaseConnector;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityEvent;

import org.apache.log4j.Logger;

/**
 * This is the COMM Port controller which talks to serial in- and outputs.
 *
 *
 */
public class  SerialManager extends EventSource implements SerialPortEventListener
{
	
	private static DatabaseConnector con;
	private static Logger logger = Logger.getLogger(SerialManager.class);

	private Entity source;
	private SerialInputParser parser;

	/**
	 * Static, so a port given to any init call applies to every SerialManager that opens a port
	 * afterwards.
	 */
	public static String commPort="COM1";

	/**
	 * Constructor for serial manager
	 */
	public SerialManager()
	{
	
	}
	/**
	 * initiate the serial connection with default parameter
	 */
	public void init(EntityContainer source) throws Exception {
		this.source = source;
		parser = new DefaultParser();
		initialize();
	}

	/**
	 * initiate the serial connection with given parameter
	 * @param source The source entity
	 * @param prop The parameter for connection
	 */
	public void init(EntityContainer source, Properties prop) throws Exception {
		this.source = source;

		if(Main.con != null) {
			con = Main.con;
		}
		String port = prop.getProperty("port");
		if(port != null && 	!port.equals("")) {
			this.commPort = port;
		}
		
		String baud = prop.getProperty("baudRate");
		if(baud != null && !baud.equals("")) {
			// A non-numeric baudRate throws NumberFormatException out of init before the port is
			// opened.
			this.baud_rate = Integer.valueOf(baud);
		}
		
		String parserClassName = prop.getProperty("SerialInputParser");
		if (parserClassName != null && !parserClassName.equals(""))
		{
			// A class that cannot be loaded, instantiated or cast is only logged; the parser
			// already set, or else DefaultParser, is used.
			try
			{
				Class clz = Class.forName(parserClassName);
				this.parser = (SerialInputParser) clz.newInstance();
			} catch (Exception e)
			{
				logger.warn("Invalid SerialInputParser Class :" + parserClassName, e);
			}
		}
		if (parser == null)
			parser = new DefaultParser();
		
		initialize();
	}

	private int baud_rate = 9600;
	/**
	 * Milliseconds that open waits for the port to be released by another owner.
	 */
	private final int timeout = 20000;
	private OutputStream out;
	private BufferedReader comReader;

	/**
	 * initialize the Serial connection with comm port.
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public void initialize()  throws IOException
	{
		CommPort commPort = null;
		try	{
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(SerialManager.commPort);
			// A port owned by another application is refused at once instead of waiting for the
			// open timeout.
			if (portIdentifier.isCurrentlyOwned())	{
				throw new IOException("Error: Port is currently in use");
			}
			else {
				commPort = portIdentifier.open(this.getClass().getName(),
						timeout);

				if (commPort instanceof SerialPort)	{
					SerialPort serialPort = (SerialPort) commPort;
					serialPort.setSerialPortParams(baud_rate,
							SerialPort.DATABITS_8,
							SerialPort.STOPBITS_1,
							SerialPort.PARITY_NONE);

					// Without notifyOnDataAvailable, no DATA_AVAILABLE events reach serialEvent
					// even though the listener is registered.
					serialPort.addEventListener(this);
					serialPort.notifyOnDataAvailable(true);

					InputStream in =serialPort.getInputStream();
					out = serialPort.getOutputStream();
					// Bytes are decoded with the platform default charset.
					comReader = new BufferedReader(new InputStreamReader(in));
				}
				else {
					logger.error("Error: Only serial ports are handled by this example.");
				}
			}
		} catch (Exception e) {
			// A port opened before the error is closed, so that it can be opened again.
			if (commPort != null)
				commPort.close();
			// Only the message is carried over; the original exception's type and stack trace are
			// not kept.
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Handles the input coming from the serial port. A new line character
	 * is treated as the end of a block in this example.
	 */

	public void serialEvent(SerialPortEvent event) {
		switch (event.getEventType()) {
		// Line-status and modem-status events are ignored; only incoming data is handled.
		case SerialPortEvent.BI:
		case SerialPortEvent.OE:
		case SerialPortEvent.FE:
		case SerialPortEvent.PE:
		case SerialPortEvent.CD:
		case SerialPortEvent.CTS:
		case SerialPortEvent.DSR:
		case SerialPortEvent.RI:
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
			break;
		case SerialPortEvent.DATA_AVAILABLE:
			String buffer = null;
			try
			{
				// Drains every line already buffered; a trailing partial line makes readLine wait
				// until its newline arrives.
				while(comReader.ready()) 	{
					buffer = comReader.readLine();
					EntityEvent evt = parser.parse(buffer, source);
					if (evt != null)
						getEventDispatcher().dispatchEvent(evt);
				}
			} catch (IOException e)
			{
				logger.error("Error while reading from serial", e);
			}
			break;
		}
	}

	@Override
	public void receiveMessage(EntityEvent evt) {
		String str = evt.getMessage();
		if(str != null) {
			// Encoded with the platform default charset; no line terminator is appended.
			byte [] bytes = str.getBytes();
			try {
				out.write(bytes, 0, bytes.length);
			} catch (IOException e) {
				logger.error("Error while input message to serial", e);
				
			}
		}
	}
	
	/**
	 * Opens the serial port with the default settings.
	 * @param args
	 */
	public static void main(String[] args) {
		try
		{
			SerialManager sc = new SerialManager();
			sc.setSerialInputParser(new DefaultParser());
			sc.initialize();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Change the SerialInputParser
	 * @param newParser - a new SerialInputParser
	 */
	public void setSerialInputParser(SerialInputParser newParser) {
		this.parser = newParser;
	}
}
