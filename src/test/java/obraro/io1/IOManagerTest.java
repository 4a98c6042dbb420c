package obraro.io1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void filesAreWrittenAppendedAndReadBack() {
		String path = new File(folder.getRoot(), "a.txt").getPath();
		assertNull(IOManager.readFile(path));
		assertTrue(IOManager.writeText(path, "ab"));
		assertTrue(IOManager.writeFile(path, "cd".getBytes()));
		assertEquals("abcd", IOManager.readTextFile(path));
		assertTrue(IOManager.writeFile(path, "x".getBytes(), false));
		assertArrayEquals("x".getBytes(), IOManager.readFile(path));
	}
}
