/*
 * Reads and writes whole files named by URIs through java.nio Files. Every write overload funnels
 * into the four-argument writeFile. That method creates the file if it is absent, then either
 * appends or truncates. Text is converted with the platform default charset both ways.
 */
package obraro.io;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class FileManager {

	public enum FileCreateMode {
		IfNotExists(StandardOpenOption.CREATE);

		final StandardOpenOption option;

		FileCreateMode(final StandardOpenOption option) {
			this.option = option;
		}
	}

	/**
	 * A URI with no scheme is a path from the working directory.
	 */
	private static Path toPath(final URI uri) {
		return uri.getScheme() == null ? Paths.get(uri.getPath()) : Paths.get(uri);
	}

	public static byte[] readFile(final URI uri) throws IOException {
		return Files.readAllBytes(toPath(uri));
	}

	public static String readTextFile(final URI uri) throws IOException {
		return new String(readFile(uri));
	}

	public static boolean writeFile(final URI uri, final String text) throws IOException {
		return writeFile(uri, text, false);
	}

	public static boolean writeFile(final URI uri, final String text, final boolean append)
			throws IOException {
		// Here mode is always IfNotExists, so a missing file is created rather than reported.
		return writeFile(uri, text.getBytes(), FileCreateMode.IfNotExists, append);
	}

	public static boolean writeFile(final URI uri, final byte[] data, final FileCreateMode mode,
			final boolean append) throws IOException {
		Files.write(toPath(uri), data, mode.option,
				append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
		// Always true, because a failed write surfaces as an IOException instead.
		return true;
	}
}
