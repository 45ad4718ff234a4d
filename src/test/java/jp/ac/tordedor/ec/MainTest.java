package jp.ac.tordedor.ec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Main started as its users start it: in a folder of its own, with the shipped settings.
 */
public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A new folder for each test, holding a copy of the shipped settings, because the node runs
	 * there and reads config/ from that folder.
	 */
	private File node() throws IOException {
		File dir = tmp.newFolder();
		new File(dir, "config").mkdir();
		for (String f : new String[] { "sip.properties", "log4j.properties" })
			Files.copy(new File("config", f).toPath(), new File(dir, "config/" + f).toPath());
		return dir;
	}

	private static void write(File dir, String path, String text) throws IOException {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void startsNodeWithItsEntitiesAndEnabledPlugins() throws Exception {
		File dir = node();
		write(dir, "config/container.properties", "ip_address=127.0.0.1\nport=5094\n");
		write(dir, "config/entities.xml",
				"<entities><entity name=\"alice\"/><entity description=\"unnamed\"/></entities>");
		String flash = "className=jp.ac.tordedor.ec.plugin.flash.FlashXMLSocketServer\nport=5596\n";
		write(dir, "plugin/flash/plugin.properties", flash + "pluginName=flash\nenable=YES\n");
		write(dir, "plugin/off/plugin.properties", flash + "pluginName=off\nenable=NO\n");
		// A class that cannot be loaded is reported, and the other plugins still load.
		write(dir, "plugin/broken/plugin.properties", "className=no.such.Plugin\nenable=YES\n");
		// folders without plugin.properties, listed before the others or not, are passed over
		for (String empty : new String[] { "a", "m", "z" })
			new File(dir, "plugin/" + empty).mkdir();

		NodeProcess node = new NodeProcess(dir, Collections.<String>emptyList(), Main.class.getName());
		try {
			// An entity without a name still gets a URI, with "null" as its user part.
			node.await("getHostAddress:\tsip:localhost@127.0.0.1:5094", "Add Entity :sip:alice@127.0.0.1:5094",
					"Add Entity :sip:null@127.0.0.1:5094", "Plugin loaded successfully :flash",
					"Error while processing plugin :broken");
			// Gives the node time to print anything about the disabled plugin, since await cannot
			// wait for text that must never appear.
			Thread.sleep(500);
			assertFalse(node.output().contains(":off"));
		} finally {
			node.stop();
		}
	}

	@Test
	public void firstRunCreatesEmptySettingsAndStartsWithoutEntities() throws Exception {
		File dir = node();
		// names are looked up in this file alone, so the run asks no name server
		write(dir, "hosts", "127.0.0.1 localhost\n");
		NodeProcess node = new NodeProcess(dir,
				Arrays.asList("-Djdk.net.hosts.file=" + new File(dir, "hosts")), Main.class.getName());
		try {
			node.await("getHostAddress:");
			Thread.sleep(500);
			assertFalse(node.output().contains("Add Entity"));
		} finally {
			node.stop();
		}
		// A first run creates the settings files, and leaves them empty.
		assertEquals(0, new File(dir, "config/container.properties").length());
		assertTrue(new File(dir, "config/entities.xml").exists());
		assertEquals(0, new File(dir, "config/entities.xml").length());
	}
}
