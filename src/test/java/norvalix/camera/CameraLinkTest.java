/*
 * Runs a NorvaLixClient and a NorvaLixServer on two free local ports and checks, over real
 * sockets, what each keeps from the frames it receives. The frame() helper builds frames, and
 * send() delivers them, retrying until the target accepts. The await() helper polls a condition
 * for up to ten seconds. The client and server are static and shared by every test, so the last
 * image, settings, data list and config.ini carry over from one test to the next.
 */
package norvalix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obraro.drawing.GraphicsIO;
import obraro.io.net1.SocketManager;
import obraro.io1.IOManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CameraLinkTest {
	static int clientPort;
	static int serverPort;
	static final NorvaLixClient client = new NorvaLixClient();
	static NorvaLixServer server;

	interface Check {
		boolean ok() throws Exception;
	}

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 lets the system choose free ports. Both probe sockets close at once, so
		// the client and server can bind those ports afterwards.
		try (ServerSocket one = new ServerSocket(0); ServerSocket two = new ServerSocket(0)) {
			clientPort = one.getLocalPort();
			serverPort = two.getLocalPort();
		}
		NorvaLixClient.setPort(clientPort);
		client.openCamera(new String[0]);
		server = new NorvaLixServer(serverPort);
		// Each side's clientPort field is set to the other side's listening port, so the client
		// sends to the server and the server to the client.
		NorvaLixClient.clientPort = serverPort;
		NorvaLixServer.clientPort = clientPort;
		send(serverPort, frame((byte) 3, 0L));
	}

	@AfterClass
	public static void removeIni() {
		new File("config.ini").delete();
	}

	/**
	 * Gives an empty string both when config.ini is absent and when the read yields null. Polling
	 * checks can then call endsWith or contains while the server rewrites the file.
	 */
	static String ini() {
		// the server deletes the file before it writes it again
		String text = new File("config.ini").exists() ? IOManager.readTextFile("config.ini") : null;
		return text == null ? "" : text;
	}

	/** A frame: the total length counting itself, then the parts; byte arrays and strings go behind their length. */
	static byte[] frame(Object... parts) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		for (Object part : parts) {
			if (part instanceof Byte) {
				out.writeByte((Byte) part);
			} else if (part instanceof Integer) {
				out.writeInt((Integer) part);
			} else if (part instanceof Long) {
				out.writeLong((Long) part);
			} else if (part instanceof Double) {
				out.writeDouble((Double) part);
			} else {
				// Any part that is not a Byte, Integer, Long or Double must be a String or a byte
				// array. Any other type fails the cast with ClassCastException.
				byte[] bytes = part instanceof String ? ((String) part).getBytes() : (byte[]) part;
				out.writeInt(bytes.length);
				out.write(bytes);
			}
		}
		// Example: frame((byte) 4, "next") has a body of 1 + 4 + 4 = 9 bytes, so the frame is 13
		// bytes and starts with the int 13.
		return ByteBuffer.allocate(body.size() + 4).putInt(body.size() + 4).put(body.toByteArray()).array();
	}

	/** Sends with size info as the programs do, trying again while the port is not yet listening. */
	static void send(int port, byte[] data) throws Exception {
		SocketManager sm = new SocketManager("127.0.0.1", port, true);
		// await keeps calling sendData until it reports true.
		await(() -> sm.sendData(data, false));
		sm.closeConnection();
	}

	/**
	 * Polls every 20 ms. If ten seconds pass without success, assertTrue fails the test. An
	 * exception thrown by the check propagates at once.
	 */
	static void await(Check check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void clientKeepsWhatFramesCarry() throws Exception {
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(1, 1, 0x80ff0000);
		// Block types 0 to 5 carry, in order, a camera index, PNG image bytes, settings, script
		// text, a status and an FPS double. Each is then checked through the matching client
		// getter.
		send(clientPort, frame((byte) 0, 41000, (byte) 1, GraphicsIO.getBytes(image), (byte) 2, "gain=3",
				(byte) 3, "run()", (byte) 4, "ready", (byte) 5, 29.5));
		// Waits on the FPS, the last block of the frame.
		await(() -> client.getFPS() != null);
		assertEquals(Integer.valueOf(41000), client.getCameraIndexes().get("127.0.0.1"));
		// The alpha byte 0x80 has to survive the trip, so the image encoding must keep alpha.
		assertEquals(0x80ff0000, client.getImages().get(0).getRGB(1, 1));
		assertEquals(0x80ff0000, client.getImage().getRGB(1, 1));
		assertEquals("gain=3", client.getSettings());
		assertEquals("run()", client.getJavaScript());
		assertEquals("ready", client.getStatus());
		assertEquals(29.5, client.getFPS(), 0);

		// a block whose length runs past its frame is refused, and the next frame is still read
		send(clientPort, frame((byte) 2, 99, (byte) 'x'));
		send(clientPort, frame((byte) 4, "next"));
		await(() -> "next".equals(client.getStatus()));
		// The settings still hold the earlier value, so the refused block overwrote nothing.
		assertEquals("gain=3", client.getSettings());
	}

	@Test
	public void connectionRequestGivesServerTheClientPort() throws Exception {
		// Zeroing the field first shows that the connection request itself sets it again.
		NorvaLixServer.clientPort = 0;
		client.sendConnectionRequest();
		// The test expects config.ini to end with the client port's four big-endian bytes, read as
		// a string.
		String port = new String(ByteBuffer.allocate(4).putInt(clientPort).array());
		await(() -> ini().endsWith(port));
		assertEquals(clientPort, NorvaLixServer.clientPort);
	}

	@Test
	public void serverKeepsSettingsInIni() throws Exception {
		// A type 1 frame carries time 0 and the settings text. The test passes once that text
		// appears in config.ini.
		send(serverPort, frame((byte) 1, 0L, "exposure=7"));
		await(() -> ini().contains("exposure=7"));
	}

	@Test
	public void serverStreamsImagesUntilStopped() throws Exception {
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		image.setRGB(2, 2, 0xff00ff);
		server.setImage(image);
		// The current image is kept so a new arrival can be detected by reference. A type 2 frame
		// then starts sending.
		BufferedImage before = client.getImage();
		send(serverPort, frame((byte) 2, 0L));
		await(() -> client.getImage() != before);
		BufferedImage first = client.getImage();
		// A second, different image shows that sending goes on rather than stopping after one.
		await(() -> client.getImage() != first);
		// TYPE_INT_RGB stores no alpha, so getRGB reports 0xff00ff as the opaque 0xffff00ff.
		assertEquals(0xffff00ff, client.getImage().getRGB(2, 2));
		// a second start ends the sender already running
		Thread sender = server.imageSender;
		send(serverPort, frame((byte) 2, 0L));
		await(() -> server.imageSender != sender);
		assertFalse(sender.isAlive());
		// A type 6 frame must leave the current sender thread finished.
		send(serverPort, frame((byte) 6, 0L));
		await(() -> !server.imageSender.isAlive());
	}

	@Test
	public void dataValuesReachClient() throws Exception {
		// One value of each Data type is added, with a non-ASCII string to exercise text encoding.
		server.addData("değer");
		server.addData(123);
		server.addData(1.5f);
		server.addData(2.25);
		server.addData(true);
		server.sendData();
		await(() -> client.getDatas() != null);
		LinkedList<Data> sent = client.getDatas();
		// After the type 5 frame, the client must hold a new list with the same five values as the
		// first.
		send(serverPort, frame((byte) 5, 0L));
		await(() -> client.getDatas() != sent);
		for (LinkedList<Data> datas : Arrays.asList(sent, client.getDatas())) {
			assertEquals(5, datas.size());
			assertEquals("değer", datas.get(0).getStringData());
			assertEquals(Integer.valueOf(123), datas.get(1).getIntegerData());
			assertEquals(1.5f, datas.get(2).getFloatData(), 0);
			assertEquals(2.25, datas.get(3).getDoubleData(), 0);
			assertTrue(datas.get(4).isBooleanData());
		}
	}
}
