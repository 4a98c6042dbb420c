/*
 * Declares what a camera implementation supplies: opening with arguments, fetching an image with
 * or without a name, and finishing.
 */
package obraro.camera;

import java.awt.image.BufferedImage;
import java.io.IOException;

public abstract class Camera {

	public abstract void openCamera(String[] args) throws IOException;

	public abstract BufferedImage getImage() throws Exception;

	public abstract BufferedImage getImage(String name) throws Exception;

	public abstract void finalizeProcess();
}
