/*
 * Checks IOManager's file helpers in a temporary folder, and its hardware queries against values
 * the test reads or patterns it expects.
 */
package obraro.io1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void filesAreWrittenAppendedAndReadBack() {
		String path = new File(folder.getRoot(), "a.txt").getPath();
		// Reading a missing file gives null rather than an exception.
		assertNull(IOManager.readFile(path));
		assertTrue(IOManager.writeText(path, "ab"));
		// The two-argument writeFile appends, so "cd" follows "ab". Passing false overwrites the
		// file with "x".
		assertTrue(IOManager.writeFile(path, "cd".getBytes()));
		assertEquals("abcd", IOManager.readTextFile(path));
		assertTrue(IOManager.writeFile(path, "x".getBytes(), false));
		assertArrayEquals("x".getBytes(), IOManager.readFile(path));
	}

	@Test
	public void hardwareQueriesAnswerThroughWmic() throws Exception {
		// The processor ID must be exactly eight uppercase hex digits. The clock speed may be
		// empty but holds only digits.
		assertTrue(IOManager.getProcessorID().matches("[0-9A-F]{8}"));
		assertEquals(new String(Files.readAllBytes(Paths.get("/etc/machine-id"))).trim(), IOManager.getOsSerialNumber());
		assertTrue(IOManager.getMaxClockSpeed().matches("[0-9]*"));
	}
}
