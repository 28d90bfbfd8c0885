package au.edu.telritix.xraycrystallography.imgproc;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

/**
 * An class which implements the Runnable interface.
 * Allows the RGB pixel values of an image (see {@link ImageSFRM#getBIntensityMapRGB})
 * to be written out in BMP file format (uncompressed, 24 bits per pixel).
 * 
 * The rows are written in the order of the array: as in the SFRM frame,
 * the first row is the bottom row of the picture.
 */
public class ImageBMP
extends ImageFormat
implements Runnable  {

private int nrows = 0;
private int ncols = 0;
private byte[] bRGB = null;		//3 bytes (R, G, B) per pixel, row after row
private BufferedOutputStream bos = null;
static Logger logger = Logger.getRootLogger(); 

public ImageBMP(int iRows, int iCols, byte[] bRGBData, BufferedOutputStream boss) {
	nrows = iRows;
	ncols = iCols;
	bRGB = bRGBData;
	bos = boss;
}

public void run() { 
	// To run convert in a separate thread		
   	logger.debug("start BMP convert in thread");
   	this.convert();   		
   	logger.debug("finish BMP convert thread");
}

/**
 * performs the actual RGB to BMP conversion, then closes the output stream
 */
public synchronized void convert() {
	logger.debug("Start ImageBMP::convert:");
	int iRowSz = (ncols * 3 + 3) / 4 * 4;	//each row is padded to a multiple of 4 bytes
	int iImgSz = iRowSz * nrows;

	try (BufferedOutputStream bosOut = bos) {	//closed however the conversion ends
		ByteBuffer bbHeader = ByteBuffer.allocate(54).order(ByteOrder.LITTLE_ENDIAN);
		// file header: type, file size, reserved, offset to the pixels
		bbHeader.put((byte) 'B').put((byte) 'M').putInt(54 + iImgSz).putInt(0).putInt(54);
		// info header: size, width, height, planes, bits per pixel, no compression,
		// image size, resolution (72 dpi), no colour table
		bbHeader.putInt(40).putInt(ncols).putInt(nrows).putShort((short) 1).putShort((short) 24)
			.putInt(0).putInt(iImgSz).putInt(2835).putInt(2835).putInt(0).putInt(0);
		bos.write(bbHeader.array());

		byte[] bRow = new byte[iRowSz];
		for (int jj = 0; jj < nrows; jj++) {
			for (int ii = 0; ii < ncols; ii++) {
				int iPix = (jj * ncols + ii) * 3;
				bRow[ii*3] = bRGB[iPix+2];		//B
				bRow[ii*3+1] = bRGB[iPix+1];	//G
				bRow[ii*3+2] = bRGB[iPix];		//R
			}
			bos.write(bRow);
		}

		} catch (IOException e) {
			e.printStackTrace();
			ioeFailure = e;
		}
		logger.debug("end of ImageBMP::convert");
	}

}
