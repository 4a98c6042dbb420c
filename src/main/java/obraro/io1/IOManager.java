/*
 * Groups static helpers for three jobs: running wmic queries that return one value line, reading
 * and writing files through FileManager by URI string, and collecting all bytes from streams and
 * sockets. The readAll overloads differ in when they stop: when available() reports nothing, when
 * a timeout passes without data, at end of stream or after a length prefix's count, or after a
 * fixed byte count. Most errors are printed and turned into null or false instead of being thrown.
 */
package obraro.io1;

import obraro.io.FileManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class IOManager {

	/**
	 * Merges error output into standard output, waits until the reader is ready, skips two lines
	 * and returns the third one trimmed; if the output ends before a third line, readLine gives
	 * null and trim throws NullPointerException.
	 */
	private static String runWmicQuery(final String[] command)throws IOException{
		final ProcessBuilder builder = new ProcessBuilder(command);
		Process process = null;
		BufferedReader processOut = null;

		builder.redirectErrorStream(true);
		process = builder.start();
		processOut = new BufferedReader(new InputStreamReader(
				process.getInputStream()));

		while (!processOut.ready()) {

		}
		processOut.readLine();
		processOut.readLine();
		final String id = processOut.readLine().trim();
		process.destroy();
		return id;
	}
	
	public static String getProcessorID()throws IOException{
		return runWmicQuery(new String[] { "wmic", "CPU", "get", "ProcessorId" });
	}
	
	public static String getOsSerialNumber()throws IOException{
		return runWmicQuery(new String[] { "wmic", "os", "get", "SerialNumber" });
	}
	
	public static String getMaxClockSpeed()throws IOException{
		return runWmicQuery(new String[] { "wmic", "CPU", "get", "MaxClockSpeed" });
	}
	
	/**
	 * Reads line by line with the platform default charset and appends \n after each line, so \r\n
	 * endings become \n and a last line without a newline gains one; an empty stream gives an
	 * empty string.
	 */
	public static String readInputStream(final InputStream in)
			throws IOException {

		String result = "";
		String line = null;

		BufferedReader reader = new BufferedReader(new InputStreamReader(in));

		while ((line = reader.readLine()) != null) {
			result += line + "\n";
		}
		return result;
	}

	public static String readStream(BufferedInputStream in) throws IOException {

		return readInputStream(in);
	}

	/**
	 * The path is parsed with new URI, so it must be a valid URI string; parse and I/O errors are
	 * printed and give null.
	 */
	public static byte[] readFile(final String path) {
		try {
			return FileManager.readFile(new URI(path));
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String readTextFile(final String path) {
		try {
			return FileManager.readTextFile(new URI(path));
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parse and I/O errors are printed and give false.
	 */
	public static boolean writeText(final String path, final String text) {
		try {
			return FileManager.writeFile(new URI(path), text);
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final URISyntaxException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Appends by default.
	 */
	public static boolean writeFile(final String path, final byte[] data) {
		return writeFile(path, data, true);
	}

	public static boolean writeFile(final String path, final byte[] data,
			final boolean append) {
		try {
			return FileManager.writeFile(new URI(path), data,
					FileManager.FileCreateMode.IfNotExists, append);
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final URISyntaxException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static byte[] readAll(final InputStream in) {
		return readAll(new DataInputStream(in));
	}

	/**
	 * Stops as soon as available() reports 0, so only bytes that have already arrived are returned
	 * and none are waited for; null when nothing was read. Each chunk is trimmed to its read count
	 * and the chunks are joined in order.
	 */
	public static byte[] readAll(final DataInputStream in) {
		int totalLength = 0;
		final Queue<byte[]> dataBuffer = new LinkedList<byte[]>();

		byte[] result = null;
		int count = 0;
		byte[] bytes = null;
		int begin = 0;
		byte[] b = null;
		int available = 1;
		while (available > 0) {
			try {
				available = in.available();
				if (available > 0) {
					bytes = new byte[available];
					count = in.read(bytes);
					if (count > 0) {
						dataBuffer.add(Arrays.copyOf(bytes, count));
						totalLength += count;
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
				break;
			}
		}

		if (totalLength > 0) {
			result = new byte[totalLength];

			while (dataBuffer.size() > 0) {
				b = dataBuffer.poll();
				System.arraycopy(b, 0, result, begin, b.length);
				begin += b.length;
			}

			return result;
		} else {

			return result;
		}
	}

	
	public static byte[] readAll(final InputStream in, final int timeout) {
		return readAll(new DataInputStream(in), timeout);
	}

	/**
	 * The timer restarts after each read that found data; with a timeout of 0 or less the first
	 * check breaks at once and null is returned.
	 */
	public static byte[] readAll(final DataInputStream in, final int timeout) {
		int totalLength = 0;
		final Queue<byte[]> dataBuffer = new LinkedList<byte[]>();

		byte[] result = null;
		int count = 0;
		byte[] bytes = null;
		int begin = 0;
		byte[] b = null;
		int available = 1;
		long tBegin = System.currentTimeMillis();
		while (available > 0) {

			if (System.currentTimeMillis() - tBegin >= timeout) {
				break;
			} else {
				try {
					available = in.available();
					if (available > 0) {
						bytes = new byte[available];
						count = in.read(bytes);
						if (count > 0) {
							dataBuffer.add(Arrays.copyOf(bytes, count));
							totalLength += count;
						}
						tBegin = System.currentTimeMillis();
					}
				} catch (final Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}

		if (totalLength > 0) {
			result = new byte[totalLength];

			while (dataBuffer.size() > 0) {
				b = dataBuffer.poll();
				System.arraycopy(b, 0, result, begin, b.length);
				begin += b.length;
			}

			return result;
		} else {

			return result;
		}
	}

	
	/**
	 * With containsDataSize, the stream starts with a four-byte big-endian length. Otherwise
	 * reading goes on until the end of the stream.
	 */
	public static byte[] readAll(final Socket socket,
			final boolean containsDataSize) {
		int totalLength = 0;

		byte[] result = null;
		int count = 0;
		int begin = 0;
		byte[] b = null;
		DataInputStream in = null;
		try {
			in = new DataInputStream(socket.getInputStream());
		} catch (final IOException e) {
			return null;
		}

		if (containsDataSize) {
			try {
				// the first four bytes carry the payload length
				final int dataSize = in.readInt();
				// Example: a prefix of 00 00 00 05 gives dataSize 5, so the reads ask for at most
				// 5 bytes in total even if more follow; a negative size returns null.
				if (dataSize < 0) {
					return null;
				}
				// the buffer grows with the bytes actually received
				final ByteArrayOutputStream received = new ByteArrayOutputStream();
				final byte[] chunk = new byte[8192];
				while (totalLength < dataSize) {
					count = in.read(chunk, 0,
							Math.min(chunk.length, dataSize - totalLength));
					// If the stream ends early, the bytes received so far are returned, fewer than
					// dataSize.
					if (count < 0) {
						break;
					}
					received.write(chunk, 0, count);
					totalLength += count;
				}
				result = received.toByteArray();
				return result;
			} catch (final Exception ex) {
				// Here result is still null, so an exception makes the method return null.
				ex.printStackTrace();
			}
		} else {
			final Queue<byte[]> dataBuffer = new LinkedList<byte[]>();
			try {
				final byte[] chunk = new byte[8192];
				// Reads until end of stream, so the peer must shut its output or close; bytes read
				// before an exception are kept.
				while ((count = in.read(chunk)) >= 0) {
					dataBuffer.add(Arrays.copyOf(chunk, count));
					totalLength += count;
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}

			// Zero bytes received gives null, not an empty array.
			if (totalLength > 0) {
				result = new byte[totalLength];

				while (dataBuffer.size() > 0) {
					b = dataBuffer.poll();
					System.arraycopy(b, 0, result, begin, b.length);
					begin += b.length;
				}

				return result;
			} else {

				return result;
			}
		}
		return result;
	}

	/**
	 * Spins without sleeping until at least one byte is available, then fills exactly dataSize
	 * bytes, never reading more than available() reports at a time. A negative dataSize gives an
	 * empty array, and a read failure gives null.
	 */
	public static byte[] readAll(final Socket socket, final int dataSize) {
		int totalLength = 0;

		byte[] result = null;
		DataInputStream in = null;
		int available = 1;
		try {
			in = new DataInputStream(socket.getInputStream());
		} catch (final IOException e) {
			return null;
		}

		try {
			while ((available = in.available()) == 0) {

			}

			result = new byte[Math.max(dataSize, 0)];
			while (totalLength < dataSize) {
				available = Math.min(in.available(), dataSize - totalLength);
				if (available > 0) {
					try {
						available = in.read(result, totalLength, available);
					} catch (IOException e) {
						return null;
					}
					totalLength += available;
				}
			}
			return result;
		} catch (final Exception ex) {
		}
		return result;
	}
}
