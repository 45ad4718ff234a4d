/*
 * Checks SerialManager against a pseudo-terminal pair made by socat, so the socat program must be
 * on the path. The test plays the device on the other end. Lines the device writes should reach
 * TupleSpaceAdapter listeners as broadcast messages from the container. Messages handed to the
 * manager should be written to the port. A rejected baud rate must fail init without keeping the
 * port open.
 */
package jp.ac.tordedor.ec.plugin.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SerialManager on one end of a pty pair that socat makes; the test is the device on the other.
 */
public class SerialManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void linesBecomeMessagesAndMessagesAreWrittenToThePort() throws Exception {
		File port = new File(tmp.getRoot(), "ttyEC"), device = new File(tmp.getRoot(), "ttyDevice");
		// raw and echo=0 keep the terminal layer from altering bytes or echoing the test's writes
		// back.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
				"pty,raw,echo=0,link=" + device).start();
		try {
			// The links appear asynchronously, so this polls up to 100 times, 100 ms apart.
			for (int i = 0; i < 100 && !(port.exists() && device.exists()); i++)
				Thread.sleep(100);
			// The canonical path resolves the link to the real pty device name.
			String name = port.getCanonicalPath();
			// RXTX enumerates the ports named in this property, so the pty has to be listed here
			// for the manager to find it.
			System.setProperty("gnu.io.rxtx.SerialPorts", name);

			final BlockingQueue<EntityEvent> got = new LinkedBlockingQueue<EntityEvent>();
			TupleSpaceAdapter dispatcher = TupleSpaceAdapter.getInstance();
			dispatcher.addEntityListener(new EntityImpl() {
				public void receiveMessage(EntityEvent e) {
					got.add(e);
				}
			});
			SerialManager manager = new SerialManager();
			Properties prop = new Properties();
			prop.setProperty("port", name);
			// 12345 is not a standard rate, so init is expected to throw IOException.
			prop.setProperty("baudRate", "12345");
			EntityContainerImpl container = new EntityContainerImpl();
			try {
				manager.init(container, prop);
				fail("unsupported baud rate");
			} catch (IOException e) {
				// the port is released: the next init opens it
			}
			prop.setProperty("baudRate", "9600");
			manager.init(container, prop);

			OutputStream out = new FileOutputStream(device);
			// The newline ends the line; the message arrives without it.
			out.write("temperature 21.5\n".getBytes());
			out.flush();
			EntityEvent evt = got.poll(20, TimeUnit.SECONDS);
			assertEquals("temperature 21.5", evt.getMessage());
			assertTrue(evt.isBroadcast());
			assertTrue(evt.getSource() == container);

			manager.receiveMessage(new EntityEvent("led on\n", null, new EntityImpl()));
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(device)));
			// The device side should read back exactly "led on" as one line.
			assertEquals("led on", in.readLine());
			out.close();
			in.close();

			// Maps the constant back to its name.
			assertEquals("SENSOR_TYPE_BEND", MoxaDeviceType.getSensorTypeString(MoxaDeviceType.SENSOR_TYPE_BEND));
		} finally {
			// Killing socat removes the pty pair even when an assertion fails.
			socat.destroy();
		}
	}
}
