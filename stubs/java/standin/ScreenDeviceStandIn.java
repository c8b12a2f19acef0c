package standin;

import java.io.IOException;

import com.android.ddmlib.RawImage;

/**
 * Stand-in for a ddmlib IDevice that also answers getScreenshot() (adb's framebuffer of the device):
 * a RawImage (32 bpp, RGBA bytes) of the stand-in adb's device screen in its natural orientation, sized by
 * the device's display file (1080x1920 if absent), filled with a colour of its focused window, and with a
 * red pixel at the top-left.
 */
public class ScreenDeviceStandIn extends DeviceStandIn {

	public ScreenDeviceStandIn(String serial) {
		super(serial);
	}

	public RawImage getScreenshot() throws IOException {
		String[] state = adb(10000, "shell",
				"echo $(cat \"$DEVICE_DIR/display\" 2>/dev/null || echo 1080x1920) $(cat \"$DEVICE_DIR/focus\")")
				.trim().split(" ", 2);
		String[] size = state[0].split("x");
		int rgb = (state.length > 1 ? state[1] : "").hashCode() & 0xffffff;
		RawImage image = new RawImage();
		image.version = 1;
		image.bpp = 32;
		image.width = Integer.parseInt(size[0]);
		image.height = Integer.parseInt(size[1]);
		image.size = image.width * image.height * 4;
		image.red_offset = 0;
		image.red_length = 8;
		image.green_offset = 8;
		image.green_length = 8;
		image.blue_offset = 16;
		image.blue_length = 8;
		image.alpha_offset = 24;
		image.alpha_length = 8;
		image.data = new byte[image.size];
		for (int i = 0; i < image.size; i += 4) {
			int pixel = i == 0 ? 0xff0000 : rgb;
			image.data[i] = (byte) (pixel >> 16);
			image.data[i + 1] = (byte) (pixel >> 8);
			image.data[i + 2] = (byte) pixel;
			image.data[i + 3] = (byte) 0xff;
		}
		return image;
	}
}
