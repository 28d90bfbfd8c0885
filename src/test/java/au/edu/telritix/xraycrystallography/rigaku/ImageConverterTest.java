package au.edu.telritix.xraycrystallography.rigaku;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageConverterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// 200 (0xC8) columns and a line length of 416 (0x01A0) have header bytes of 0x80 or more
	private static final int WIDTH = 200;
	private static final int HEIGHT = 6;
	private static final int LINE = 416;

	/**
	 * An R-AXIS image: a 6000 byte header with a big endian float wavelength and big endian integer
	 * width, height and line length, then each row of big endian 16 bit pixels padded to the line
	 * length. All pixels are 2400 but the first two rows' first pixels (3200, 3600), the first
	 * row's third pixel (0) and the last pixel (40000).
	 */
	private static ImageRigaku rigaku() {
		ByteBuffer bb = ByteBuffer.allocate(6000 + HEIGHT * LINE);
		bb.putFloat(292, 1.5418f).putInt(768, WIDTH).putInt(772, HEIGHT).putInt(784, LINE);
		for (int jj = 0; jj < HEIGHT; jj++) {
			for (int ii = 0; ii < WIDTH; ii++) {
				bb.putShort(6000 + jj * LINE + ii * 2, (short) 2400);
			}
		}
		bb.putShort(6000, (short) 3200).putShort(6000 + LINE, (short) 3600).putShort(6004, (short) 0);
		bb.putShort(6000 + (HEIGHT - 1) * LINE + (WIDTH - 1) * 2, (short) 40000);
		return new ImageRigaku(new BufferedInputStream(new ByteArrayInputStream(bb.array())));
	}

	@Test
	public void writesPNGFilledFromLastRowAndColumn() throws Exception {
		File fPng = tmp.newFile("rigaku.png");
		new ImageConverter(rigaku()).writePNGToFile(fPng);
		BufferedImage img = ImageIO.read(fPng);
		assertEquals(WIDTH, img.getWidth());
		assertEquals(HEIGHT, img.getHeight());
		// grey is 255 - value/16, down to 0
		assertEquals(0x373737, img.getRGB(WIDTH - 1, HEIGHT - 1) & 0xffffff);
		assertEquals(0x1e1e1e, img.getRGB(WIDTH - 1, HEIGHT - 2) & 0xffffff);
		assertEquals(0x696969, img.getRGB(WIDTH - 2, HEIGHT - 1) & 0xffffff);
		assertEquals(0xffffff, img.getRGB(WIDTH - 3, HEIGHT - 1) & 0xffffff);
		assertEquals(0x000000, img.getRGB(0, 0) & 0xffffff);
	}

	@Test
	public void headerDecodesFloatFields() {
		assertEquals(1.5418f, (Float) rigaku().getHeader().get("Wave"), 0f);
	}

	@Test
	public void setImageSizeScalesWrittenPicture() throws Exception {
		File fPng = tmp.newFile("rigaku.png");
		ImageConverter icvt = new ImageConverter(rigaku());
		icvt.setImageSize(100, 3);
		icvt.writePNGToFile(fPng);
		BufferedImage img = ImageIO.read(fPng);
		assertEquals(100, img.getWidth());
		assertEquals(3, img.getHeight());
	}
}
