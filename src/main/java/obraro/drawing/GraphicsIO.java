/*
 * Converts images to and from files and byte arrays through ImageIO. getBytes and getImage form a
 * round trip over PNG bytes.
 */
package obraro.drawing;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GraphicsIO {

	public static BufferedImage readBufferedImage(final String path) throws IOException {
		return ImageIO.read(new File(path));
	}

	/**
	 * Encodes as PNG, so that an image with alpha encodes too.
	 */
	public static byte[] getBytes(final BufferedImage image) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * ImageIO.read returns null instead of throwing when no installed reader recognises the bytes,
	 * so callers may get null here and from readBufferedImage.
	 */
	public static BufferedImage getImage(final byte[] bytes) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(bytes));
	}
}
