package com.torlelin.image;

import java.awt.image.BufferedImage;

public class ImageUtils {

	/**
	 * The image turned clockwise by the rotation (the same image for none).
	 */
	public static BufferedImage rotate(BufferedImage image, Rotation rotation) {
		for (int turn = (360 - rotation.getDegrees()) % 360; turn > 0; turn -= 90) {
			// one quarter turn counter-clockwise
			int w = image.getWidth();
			int h = image.getHeight();
			BufferedImage turned = new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					turned.setRGB(y, w - 1 - x, image.getRGB(x, y));
				}
			}
			image = turned;
		}
		return image;
	}
}
