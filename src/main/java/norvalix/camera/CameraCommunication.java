package norvalix.camera;

import obraro.drawing.GraphicsIO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Builds a frame that NorvaLixClient reads: a four-byte total length counting itself, then
 * blocks.
 */
public class CameraCommunication {
	private ByteArrayOutputStream body = new ByteArrayOutputStream();

	// the client's frame has no place for the time
	public void addHeader(byte type, long time) {
		body.write(type);
	}

	public void addImage(BufferedImage image) {
		try {
			byte[] imageBytes = GraphicsIO.getBytes(image);
			// Each image goes behind its four-byte length so the reader knows where the PNG ends.
			body.writeBytes(ByteBuffer.allocate(4).putInt(imageBytes.length).array());
			body.writeBytes(imageBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public byte[] getBytes() {
		// The total counts its own four bytes: a 10-byte body is preceded by the int 14,
		// big-endian as ByteBuffer writes it.
		ByteBuffer bb = ByteBuffer.allocate(body.size() + 4);
		bb.putInt(body.size() + 4);
		bb.put(body.toByteArray());
		return bb.array();
	}
}
