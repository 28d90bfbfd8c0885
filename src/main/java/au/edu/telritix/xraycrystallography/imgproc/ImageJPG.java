package au.edu.telritix.xraycrystallography.imgproc;

import java.awt.image.RenderedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.apache.log4j.Logger;

/**
 * An class which implements the Runnable interface.
 * Allows a byte stream of an image (*.bmp or *.png) to
 * be converted to JPG file format.
 * 
 * This expects (*.bmp) files as the input (i.e. BufferedInputStream).
 */
public class ImageJPG
extends ImageFormat
implements Runnable  {

private volatile Thread convertThread = null;
private BufferedOutputStream bos = null;
private BufferedInputStream bis = null;
static Logger logger = Logger.getRootLogger(); 

public ImageJPG(BufferedInputStream biss, BufferedOutputStream boss) {
	bos = boss;
	bis = biss;
}

/**
 * Just for testing
 *
 * @param sSourceFile *.bmp
 */
public ImageJPG(String sSourceFile) {
	//read image

	try {
		bis = new BufferedInputStream( new FileInputStream(sSourceFile) );
		bos = new BufferedOutputStream (new FileOutputStream("ImageJPGtest.jpg"));

	} catch (FileNotFoundException e) {
		e.printStackTrace();
	}
	
}
public void run() { 
	// To run convert in a separate thread		
   	logger.debug("start JPG convert in thread");
   	this.convert();   		
   		Thread.yield();
	    logger.debug("finish JPG convert thread");
}


public static void main(String[] args) {
	logger.debug("Start ImageJPG main:");
	ImageJPG ijpg = new ImageJPG(args[0]);

	ijpg.testJPG();
	logger.debug("end of main");
	
}

public void testJPG() {
	logger.debug("starting th");
	
	convertThread = new Thread(this, "jpgThread"); //name given for debugging purposes
	
	convertThread.start();
	
	logger.debug("ending thread");
}


/**
 * performs the actual BMP to JPG conversion
 */
public synchronized void convert() {
	logger.debug("Start ImageJPG::convert:");

	// the input and output streams are closed however the conversion ends
	try (BufferedInputStream bisIn = bis; BufferedOutputStream bosOut = bos) {
		
		RenderedImage rendImage = ImageIO.read( bis);
		if (rendImage == null) {
			throw new IOException("No ImageIO reader recognises the input image");
		}

		
		ImageWriter writer = null;
		// get a writer capable of writing a JPG image out:
		Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(JPG);
		if (iter.hasNext()) {
		    writer = iter.next();
		}

		// convert to a generic output stream
		ImageOutputStream ios = ImageIO.createImageOutputStream(bos);

	
		writer.setOutput(ios);

		ImageWriteParam iwparam = new JPEGImageWriteParam(Locale.getDefault());

		// Set the compression quality
		iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		iwparam.setCompressionQuality(0.99999f);

		writer.write(null, new IIOImage(rendImage, null, null), iwparam);

		ios.flush();
		writer.dispose();
		ios.close();

		} catch (IOException e) {
			e.printStackTrace();
			ioeFailure = e;
		}
		logger.debug("end of ImageJPG::convert");
		
		
	}

}
