package norvalix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import obraro.drawing.GraphicsIO;
import obraro.io.net1.SocketManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

public class CameraLinkTest {
	static final int CLIENT_PORT = 20000;
	static final NorvaLixClient client = new NorvaLixClient();

	interface Check {
		boolean ok() throws Exception;
	}

	@BeforeClass
	public static void start() throws Exception {
		NorvaLixClient.setPort(CLIENT_PORT);
		client.openCamera(new String[0]);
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
				byte[] bytes = part instanceof String ? ((String) part).getBytes() : (byte[]) part;
				out.writeInt(bytes.length);
				out.write(bytes);
			}
		}
		return ByteBuffer.allocate(body.size() + 4).putInt(body.size() + 4).put(body.toByteArray()).array();
	}

	/** Sends with size info as the programs do, trying again while the port is not yet listening. */
	static void send(int port, byte[] data) throws Exception {
		SocketManager sm = new SocketManager("127.0.0.1", port, true);
		await(() -> sm.sendData(data, false));
		sm.closeConnection();
	}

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
		send(CLIENT_PORT, frame((byte) 0, 41000, (byte) 1, GraphicsIO.getBytes(image), (byte) 2, "gain=3",
				(byte) 3, "run()", (byte) 4, "ready", (byte) 5, 29.5));
		await(() -> client.getFPS() != null);
		assertEquals(Integer.valueOf(41000), client.getCameraIndexes().get("127.0.0.1"));
		assertEquals(0x80ff0000, client.getImages().get(0).getRGB(1, 1));
		assertEquals("gain=3", client.getSettings());
		assertEquals("run()", client.getJavaScript());
		assertEquals("ready", client.getStatus());
		assertEquals(29.5, client.getFPS(), 0);

		// a block whose length runs past its frame is refused, and the next frame is still read
		send(CLIENT_PORT, frame((byte) 2, 99, (byte) 'x'));
		send(CLIENT_PORT, frame((byte) 4, "next"));
		await(() -> "next".equals(client.getStatus()));
		assertEquals("gain=3", client.getSettings());
	}
}
