package au.edu.telritix.xraycrystallography.imgproc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * An abstract class for manipulating images
 */

public abstract class ImageFormat {
	
public File fImgSrc = null;	//File handle for input file
public File fImgDest = null;	//File handle for output file

public FileInputStream fisInput;		//Image input stream
public FileOutputStream fosOutput;	//Image output stream

public InputStream isInput;		//Image input stream
public OutputStream osOutput;	//Image output stream

public IOException ioeFailure = null;	//set when a conversion fails, so the caller can report it

public final static String SFRM = "sfrm";
public final static String BMP = "bmp";
public final static String JPG = "jpg";
public final static String PNG = "png";


public byte[] bHeader;		//Header of input file
public Vector bImgData;  //Image data

static Logger logger = Logger.getRootLogger(); 

public void openImgSrc(String sFilename) {
	//Opens a file for reading using a byte stream
	try {
		//sets src properties		
		fImgSrc = new File(sFilename);
		logger.info("File opened: " + sFilename);
		//make it a input stream
		fisInput = new FileInputStream(fImgSrc);
		logger.info("Byte Stream Connected. ");			
	} catch (FileNotFoundException fnfe) {
		fnfe.printStackTrace();
		logger.error("Fail to open FileInputStream");
		}
	}//end openImgSrc()
	

public void openImgDest (String sFilename) {
	
	//Opens a file for writing using a byte stream
	try {
	//sets dest properties		
		fImgDest = new File(sFilename);
		logger.info("File opened: " + sFilename);
		
		//make it an output stream
		fosOutput = new FileOutputStream(fImgDest);
		logger.info("Byte Stream Connected. ");			
	} catch (FileNotFoundException fnfe) {
		fnfe.printStackTrace();
		logger.error("Fail to open FileOutputStream");
		}
	
}

public void closeImgSrc() {
	try {
		if (fisInput != null) fisInput.close();
		if (isInput != null) isInput.close();
	} catch (IOException e) {
		e.printStackTrace();
	}
	fImgSrc = null;
	
}

public void closeImgDest() {
	try {
		if (fosOutput != null) fosOutput.close();
		if (osOutput != null) osOutput.close();
	} catch (IOException e) {
		e.printStackTrace();
	}
	fImgDest = null;

}

public void finalize() {
	try {
		if (fisInput != null) fisInput.close();
		if (fosOutput != null) fosOutput.close();
		if (isInput != null) isInput.close();
		if (osOutput != null) osOutput.close();
	} catch (IOException ioe) {
		ioe.printStackTrace();
		logger.info("Fail in Finalize: Unable to close FileInputStream");
	}
}

}
