package au.edu.telritix.xraycrystallography.imgproc;

import java.awt.image.RenderedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.log4j.Logger;

/**
 * An class which implements the Runnable interface.
 * Allows a byte stream of an image (*.bmp or *.jpg) to
 * be converted to PNG file format.
 * This expects (*.bmp) files as the input (i.e. BufferedInputStream).
 */
public class ImagePNG
extends ImageFormat
implements Runnable  {

private volatile Thread convertThread = null;
private BufferedOutputStream bos = null;
private BufferedInputStream bis = null;
static Logger logger = Logger.getRootLogger(); 

public ImagePNG(BufferedInputStream biss, BufferedOutputStream boss) {
	bos = boss;
	bis = biss;
}

/**
 * Just for testing
 *
 * @param sSourceFile *.bmp
 */
public ImagePNG(String sSourceFile) {
	//read image

	try {
		bis = new BufferedInputStream( new FileInputStream(sSourceFile) );
		bos = new BufferedOutputStream (new FileOutputStream("ImagePNGtest.png"));

	} catch (FileNotFoundException e) {
		e.printStackTrace();
	}
	
}
public void run() { 
	// To run convert in a separate thread		
   	logger.debug("start PNG convert in thread");
   	this.convert();   		
   		Thread.yield();
	    logger.debug("finish PNG convert thread");
}


public static void main(String[] args) {
	logger.debug("Start ImagePNG main:");
	ImagePNG ipng = new ImagePNG(args[0]);

	ipng.testPNG();
	logger.debug("end of main");
	
}

public void testPNG() {
	logger.debug("starting th");
	
	convertThread = new Thread(this, "pngThread"); //name given for debugging purposes
	
	convertThread.start();
	
	logger.debug("ending thread");
}


/**
 * performs the actual BMP/JPG to PNG conversion
 */
public synchronized void convert() {
	logger.debug("Start ImagePNG::convert:");

	// the input and output streams are closed however the conversion ends
	try (BufferedInputStream bisIn = bis; BufferedOutputStream bosOut = bos) {
		
		RenderedImage rendImage = ImageIO.read( bis);
		if (rendImage == null) {
			throw new IOException("No ImageIO reader recognises the input image");
		}

		
		ImageWriter writer = null;
		// get a writer capable of writing a PNG image out:
		Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(PNG);
		if (iter.hasNext()) {
		    writer = iter.next();
		}

		// convert to a generic output stream
		ImageOutputStream ios = ImageIO.createImageOutputStream(bos);

	
		writer.setOutput(ios);

		ImageWriteParam iwparam = writer.getDefaultWriteParam();

		
		writer.write(null, new IIOImage(rendImage, null, null), iwparam);

		ios.flush();
		writer.dispose();
		ios.close();

		} catch (IOException e) {
			e.printStackTrace();
			ioeFailure = e;
		}
		logger.debug("end of ImagePNG::convert");
		
		
	}

}
