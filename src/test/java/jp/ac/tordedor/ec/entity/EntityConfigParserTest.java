/*
 * Checks that EntityConfigParser turns each entity element of an XML file into an Entity, in
 * document order, taking name and description from the attributes.
 */
package jp.ac.tordedor.ec.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EntityConfigParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsEachEntityWithItsNameAndDescription() throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), ("<entities><entity name=\"alice\" description=\"desk lamp\"/>"
				+ "<entity description=\"no name\"/></entities>").getBytes("UTF-8"));
		Entity[] entities = EntityConfigParser.parse(f.getPath());
		assertEquals(2, entities.length);
		assertEquals("alice", entities[0].getName());
		assertEquals("desk lamp", entities[0].getDescription());
		// A missing name attribute gives a null name rather than an error.
		assertNull(entities[1].getName());
		assertEquals("no name", entities[1].getDescription());
	}

	@Test
	public void emptyFileHoldsNoEntities() throws Exception {
		// A zero-byte file yields an empty array, not an exception.
		assertEquals(0, EntityConfigParser.parse(tmp.newFile().getPath()).length);
	}
}
