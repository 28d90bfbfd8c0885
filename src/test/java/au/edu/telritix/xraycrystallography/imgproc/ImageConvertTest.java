/*
 * Builds small SFRM frames in memory, converts them with ImageConvert to BMP, PNG and JPG, and
 * reads each result back with ImageIO to check its size and the colour of a banded test pattern.
 * frame() writes the text header, the pixel bytes and the overflow text. frame11 and frame09 give
 * the two header layouts that the tests share. Other tests cover the command line's output name,
 * rejection of a bad extension, format or version, streams that return short reads, failures
 * recorded by the JPG and PNG converters, and closing an opened source.
 */
package au.edu.telritix.xraycrystallography.imgproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageConvertTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// rows differ from columns, and 50 columns of 3 bytes need a 2 byte pad in each BMP row
	private static final int NROWS = 30;
	/**
	 * 50 columns of 3 bytes are 150 bytes, which (150 + 3) / 4 * 4 rounds up to 152.
	 */
	private static final int NCOLS = 50;
	// raw values of the four column bands and the colours they map to
	private static final int[] RAW = {0, 85, 170, 255};
	/**
	 * RGB[bb] is the colour expected for a band written with RAW[bb]: black, red, yellow and
	 * white.
	 */
	private static final int[] RGB = {0x000000, 0xff0000, 0xffff00, 0xffffff};

	/**
	 * An SFRM frame of 5 header blocks (32 lines of 80 characters) and the first NPIXELB number of
	 * little endian bytes a pixel: the first half of the rows hold the four bands, the rest are 0;
	 * the overflow entries follow.
	 */
	static byte[] frame(int version, String npixelb, String noverfl, String overflow) throws IOException {
		StringBuilder sbHeader = new StringBuilder();
		// NPIXELB and NOVERFL are written exactly as passed, so one builder serves the version 11
		// forms ("1 1", "-1 0 0") and the version 9 forms ("1", "1").
		String[] lines = {"FORMAT :100", "VERSION:" + version, "HDRBLKS:5", "NPIXELB:" + npixelb,
				"NROWS  :" + NROWS, "NCOLS  :" + NCOLS, "NOVERFL:" + noverfl};
		for (String line : lines) {
			sbHeader.append(String.format("%-80s", line));
		}
		// Five 512 byte blocks are 2560 characters, exactly 32 lines of 80, so the pixels start
		// right after a whole line.
		while (sbHeader.length() < 5 * 512) {
			sbHeader.append(String.format("%-80s", "REMARK :"));
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(sbHeader.toString().getBytes(StandardCharsets.ISO_8859_1));
		// The first NPIXELB field gives the bytes per pixel: "1 1" gives 1 and "2" gives 2.
		int iBytes = Integer.parseInt(npixelb.split(" ")[0]);
		for (int jj = 0; jj < NROWS; jj++) {
			for (int ii = 0; ii < NCOLS; ii++) {
				// ii * 4 / NCOLS puts columns 0-12 in band 0, 13-24 in band 1, 25-37 in band 2 and
				// 38-49 in band 3; only rows 0-14 get band values.
				bos.write(jj < NROWS / 2 ? RAW[ii * 4 / NCOLS] : 0);
				// The high bytes are zero, so a little endian pixel of 2 bytes still has the value
				// RAW[band].
				bos.write(new byte[iBytes - 1]);
			}
		}
		bos.write(overflow.getBytes(StandardCharsets.ISO_8859_1));
		return bos.toByteArray();
	}

	static byte[] frame11() throws IOException {
		// Version 11 header with no overflow text.
		return frame(11, "1 1", "-1 0 0", "");
	}

	static byte[] frame09() throws IOException {
		// One overflow entry: the value 300 in 9 characters, then the pixel index 3 in 7
		// characters, in row 0 but outside the columns that assertPicture samples.
		return frame(9, "1", "1", String.format("%9d%7d", 300, 3));
	}

	/** Hands over at most 7 bytes a read, as a buffered or network stream may. */
	private static InputStream trickle(byte[] bData) {
		return new FilterInputStream(new ByteArrayInputStream(bData)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Because 7 divides neither 80 nor 2560, reads end partway through header lines
				// and blocks.
				return super.read(b, off, Math.min(len, 7));
			}
		};
	}

	/** The frame's first rows are the bottom of the picture; a JPG may differ by {@code tol} a channel. */
	private static void assertPicture(BufferedImage img, int tol) {
		assertEquals(NCOLS, img.getWidth());
		assertEquals(NROWS, img.getHeight());
		for (int bb = 0; bb < 4; bb++) {
			// Samples the middle of each band: x = 6, 18, 31 and 43. Row 22 is in the banded
			// bottom half and row 7 must be black.
			int x = bb * NCOLS / 4 + NCOLS / 8;
			assertColour(RGB[bb], img.getRGB(x, NROWS * 3 / 4), tol);
			assertColour(0, img.getRGB(x, NROWS / 4), tol);
		}
	}

	private static void assertColour(int expected, int actual, int tol) {
		// Shifts 0, 8 and 16 check blue, green and red, so alpha is ignored.
		for (int shift = 0; shift <= 16; shift += 8) {
			int diff = ((expected >> shift) & 0xff) - ((actual >> shift) & 0xff);
			assertTrue(String.format("expected %06x, got %06x", expected, actual & 0xffffff),
					Math.abs(diff) <= tol);
		}
	}

	@Test
	public void convertsFramesOfEachVersionToEachFormat() throws Exception {
		// Versions 11 and 13 with 1 byte pixels, version 9 with one overflow entry, and version 9
		// with 2 byte pixels.
		byte[][] frames = {frame11(), frame(13, "1 1", "-1 0 0", ""), frame09(), frame(9, "2", "0", "")};
		for (byte[] bFrame : frames) {
			for (String fmt : new String[] {"bmp", "png", "jpg"}) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				new ImageConvert(fmt).convert(new ByteArrayInputStream(bFrame), out);
				// JPG is lossy, so each channel may be off by 24; BMP and PNG must match exactly.
				assertPicture(ImageIO.read(new ByteArrayInputStream(out.toByteArray())), fmt.equals("jpg") ? 24 : 0);
			}
		}
	}

	@Test
	public void commandLineWritesPictureBesideFrame() throws Exception {
		File fFrame = tmp.newFile("MATRIX.sfrm");
		Files.write(fFrame.toPath(), frame11());
		// Expects the picture beside the frame, named from the frame with its extension replaced
		// by the format.
		ImageConvert.main(new String[] {fFrame.getPath(), "png"});
		assertPicture(ImageIO.read(new File(tmp.getRoot(), "MATRIX.png")), 0);
	}

	@Test
	public void commandLineRejectsWrongNameOrFormat() throws Exception {
		File fImage = tmp.newFile("MATRIX.img");
		Files.write(fImage.toPath(), frame11());
		// A frame not named .sfrm, an unknown format given on the command line or to the
		// constructor, and an unknown version must each throw ImgprocException.
		assertThrows(ImgprocException.class, () -> ImageConvert.main(new String[] {fImage.getPath(), "png"}));
		assertThrows(ImgprocException.class, () -> ImageConvert.main(new String[] {"MATRIX.sfrm", "gif"}));
		assertThrows(ImgprocException.class, () -> new ImageConvert("gif")
				.convert(new ByteArrayInputStream(frame11()), new ByteArrayOutputStream()));
		assertThrows(ImgprocException.class, () -> new ImageConvert("jpg")
				.convert(new ByteArrayInputStream(frame(10, "1 1", "-1 0 0", "")), new ByteArrayOutputStream()));
	}

	@Test
	public void readsFramesFromStreamsGivingShortReads() throws Exception {
		for (byte[] bFrame : new byte[][] {frame09(), frame11()}) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new ImageConvert("bmp").convert(trickle(bFrame), out);
			assertPicture(ImageIO.read(new ByteArrayInputStream(out.toByteArray())), 0);
		}
	}

	@Test
	public void jpgAndPngReportInputNoReaderRecognises() {
		byte[] bJunk = "not an image".getBytes(StandardCharsets.ISO_8859_1);
		ImageFormat[] converters = {
				new ImageJPG(new BufferedInputStream(new ByteArrayInputStream(bJunk)), new BufferedOutputStream(new ByteArrayOutputStream())),
				new ImagePNG(new BufferedInputStream(new ByteArrayInputStream(bJunk)), new BufferedOutputStream(new ByteArrayOutputStream()))};
		for (ImageFormat ifmt : converters) {
			((Runnable) ifmt).run();
			assertNotNull(ifmt.ioeFailure);
		}
	}

	@Test
	public void closeImgSrcClosesWhatOpenImgSrcOpened() throws Exception {
		ImageSFRM isfrm = new ImageSFRM();
		// newFile creates an empty file, so opening it succeeds.
		isfrm.openImgSrc(tmp.newFile("MATRIX.sfrm").getPath());
		isfrm.closeImgSrc();
		// A read after closeImgSrc must fail, which shows the stream was closed.
		assertThrows(IOException.class, () -> isfrm.fisInput.read());
	}

	@Test
	public void readRejectsUnknownVersionAndOverflowOutsideImage() throws Exception {
		byte[][] frames = {frame(10, "1 1", "-1 0 0", ""),
				frame(9, "1", "1", String.format("%9d%7d", 300, NROWS * NCOLS))};
		for (byte[] bFrame : frames) {
			assertThrows(ImgprocException.class, () -> new ImageSFRM().read(new ByteArrayInputStream(bFrame)));
		}
	}
}
