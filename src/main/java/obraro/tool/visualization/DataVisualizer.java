/*
 * Shows an image in its own Swing window sized to the image. Closing the window disposes it
 * without ending the program.
 */
package obraro.tool.visualization;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class DataVisualizer {

	public static void showImage(final BufferedImage image) {
		final JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add(new JLabel(new ImageIcon(image)));
		frame.pack();
		frame.setVisible(true);
	}
}
