package au.edu.telritix.xraycrystallography.imgproc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Input: webLab diffraction pictures (*.sfrm)
 * Output: file types (*.bmp, *.png, *.jpg)
 * 
 * There are two ways to utilise the functions in ImageConvert.
 * Method 1:
 * From the command line, please input:
 *  java -Dlog4j.configuration=file:<log4j.properties>  \
 * -classpath .;<log4j.jar> imgproc.ImageConvert <file.sfrm> <bmp|jpg|png>
 *
 * This will output the converted file in the same directory structure as <file.sfrm>, suffixed with bmp, jpg, or png
 *
 * Method 2:
 * From within a class:
 *  icvt = new ImageConvert(<bmp|jpg|png>)
 *  FileOutputStream foss = ......;  //define your input stream
 *  FileInputStream fiss = .......;  //define your output stream
 *
 *  icvt.convert(fiss, foss);
 */

public class ImageConvert {

private File fInput = null;	//input file - source image (*.sfrm)
private File fOutput = null;		//output file - destination image (*.??)

static Logger logger = Logger.getRootLogger();
String sInputFilename = null;		//input filename
String sFinalFormat = null;		//output format

private static final String sUsageComment = "First argument must be an sfrm file \n" +
"Second argument must be either bmp, jpg or png \n" +
"Usage: java -Dlog4j.configuration=file:<log4j.properties>  -classpath .;<log4j.jar>"+
" imgproc.ImageConvert <file.sfrm> <bmp|jpg|png> \n" +
"ImageConvert program exits";

private final String sUsageComment2 = "Usage from within a class \n"+
"  icvt = new ImageConvert(<bmp|jpg|png>); \n" +
"  FileOutputStream foss = ......;  //define your input stream \n" +
"  FileInputStream fiss = .......;  //define your output stream \n"+
"   icvt.convert(fiss, foss);";

public ImageConvert (String sFormat) {
	fInput = null;
	sInputFilename = null;
	sFinalFormat = sFormat;
}
public ImageConvert(String sImgFile, String sFormat) {
	fInput = new File(sImgFile);
	sInputFilename = sImgFile;
	sFinalFormat = sFormat;
}

public static void main(String[] args)
throws ImgprocException {
	/*
	 *	Method to run ImageConvert.java from the command line
	 *	
	 * 1st argument: input filename (*.sfrm)
	 * 2nd argument: bmp or jpg or png
	 */
	ImageConvert icvt = null;
	try {
		if (args.length == 1) {
			icvt = new ImageConvert(args[0]);

			
			icvt.sInputFilename = "images/MATRIX2.020.sfrm";
					
			FileInputStream fiss = new FileInputStream(new File(icvt.sInputFilename));
			FileOutputStream foss = new FileOutputStream(new File(icvt.sInputFilename+"." +icvt.sFinalFormat));
			
		
			icvt.convert(fiss, foss);
			
			
			foss.close();
			fiss.close();
		} else {
			icvt = new ImageConvert(args[0], args[1]);
			if (icvt.sFinalFormat.equals(ImageFormat.BMP))
				icvt.sfrm2bmp_run();
			else if (icvt.sFinalFormat.equals(ImageFormat.JPG))
				icvt.sfrm2jpg_run();
			else if (icvt.sFinalFormat.equals(ImageFormat.PNG))
				icvt.sfrm2png_run();
			else
				throw new ImgprocException(sUsageComment);
		}
	} catch (ArrayIndexOutOfBoundsException aiobe) {
		System.out.println(sUsageComment);
	} catch (FileNotFoundException fnfe) {
		System.out.println(sUsageComment);
	} catch (IOException ioe) {
		System.out.println(sUsageComment);
	}

	System.out.println("End of ImageConvert program.");
	
}

public void convert(InputStream iStr, OutputStream oStr)
throws ImgprocException {
	/*
	 *	Method to run ImageConvert.java from within a class
	 *	
	 * InputStream: input image (*.sfrm)
	 * OutputStream: bmp or jpg or png
	 */
	 if (this.sFinalFormat.equals(ImageFormat.BMP))
			this.sfrm2bmp_run(iStr, oStr);
		else if (this.sFinalFormat.equals(ImageFormat.JPG))
			this.sfrm2jpg_run(iStr, oStr);
		else if (this.sFinalFormat.equals(ImageFormat.PNG))
			this.sfrm2png_run(iStr, oStr);
		else {
			System.out.println(sUsageComment2);
			throw new ImgprocException("Format must be bmp|jpg|png");
		}
}

public void sfrm2jpg_run(InputStream iss, OutputStream oss)
throws ImgprocException {
try {
	/*
	 * create pipes to connect the input and output streams
	 * */
	PipedOutputStream pos = new PipedOutputStream();
	PipedInputStream pis = new PipedInputStream(pos);
	BufferedOutputStream bos = new BufferedOutputStream(pos);
	BufferedInputStream bis = new BufferedInputStream(pis);

	ImageSFRM isfrm = new ImageSFRM();

	
	isfrm.read(iss);
		
	byte[] bSFRMPixelData = isfrm.getBIntensityMapRGB();
	
	ImageBMP ibmp = new ImageBMP(isfrm.getNrows(), isfrm.getNcols(), bSFRMPixelData,bos);
	Thread bmpThread = new Thread(ibmp, "bmpThread");
	bmpThread.start();

	
	ImageJPG ijpg = new ImageJPG(bis,new BufferedOutputStream(oss));
	Thread jpgThread = new Thread(ijpg, "jpgThread");
	jpgThread.start();

	bmpThread.join(); 
	jpgThread.join(); 
	if (ijpg.ioeFailure != null)
		throw new ImgprocException("JPG conversion failed: " + ijpg.ioeFailure.getMessage());


} catch (FileNotFoundException e) {
	e.printStackTrace();
} catch (IOException ioe) {
	ioe.printStackTrace();
} catch (InterruptedException iee) {
	iee.printStackTrace();
}
logger.debug("end ImageConvert::sfrm2jpg_run");
	} 

public File sfrm2jpg_run()
throws ImgprocException {
	//generate jpg filename from sfrm filename
	String jpgFilename = this.changeImageFilenamePostfix(sInputFilename, ImageFormat.SFRM, ImageFormat.JPG);
	fOutput = new File(jpgFilename);

	
	try {
		this.sfrm2jpg_run(new FileInputStream(new File(sInputFilename)), new FileOutputStream(fOutput));
		
	} catch (FileNotFoundException e) {
		
		e.printStackTrace();
	}
	
	return fOutput;
	} 

public File sfrm2png_run()
throws ImgprocException {

		//generate png filename from sfrm filename
	String pngFilename = this.changeImageFilenamePostfix(this.sInputFilename, ImageFormat.SFRM, ImageFormat.PNG);
		fOutput = new File(pngFilename);
	
		
		try {
			this.sfrm2png_run(new FileInputStream(new File(sInputFilename)), new FileOutputStream(fOutput));
		} catch (FileNotFoundException e) {	
			e.printStackTrace();
		}
		
		return fOutput;
	} 

public void sfrm2png_run(InputStream iss, OutputStream oss)
throws ImgprocException {
	try {
		/*
		 * create pipes to connect the input and output streams
		 * */
		PipedOutputStream pos = new PipedOutputStream();
        PipedInputStream pis = new PipedInputStream(pos);
        BufferedOutputStream bos = new BufferedOutputStream(pos);
        BufferedInputStream bis = new BufferedInputStream(pis);

        
        ImageSFRM isfrm = new ImageSFRM();
        
		isfrm.read(iss);
		
		//Create and run bmp conversion thread
		byte[] bSFRMPixelData = isfrm.getBIntensityMapRGB();
		
		ImageBMP ibmp = new ImageBMP(isfrm.getNrows(), isfrm.getNcols(), bSFRMPixelData,bos);
		Thread bmpThread = new Thread(ibmp, "bmpThread");
		bmpThread.start();

		//Create and run png conversion thread
		ImagePNG ipng = new ImagePNG(bis,new BufferedOutputStream(oss));
		Thread pngThread = new Thread(ipng, "pngThread");
		pngThread.start();
		

		//ensure bmp thread has completed its conversion
		bmpThread.join(); 
		
		//ensure png thread has completed its conversion
		pngThread.join(); 
		if (ipng.ioeFailure != null)
			throw new ImgprocException("PNG conversion failed: " + ipng.ioeFailure.getMessage());
		

} catch (FileNotFoundException e) {	
	e.printStackTrace();
} catch (IOException ioe) {	
	ioe.printStackTrace();
} catch (InterruptedException iee) {
	iee.printStackTrace();
}
	
	logger.debug("end ImageConvert::sfrm2png_run");
} 

public File sfrm2bmp_run()
throws ImgprocException {

		//generate bmp filename from sfrm filename
		String bmpFilename = this.changeImageFilenamePostfix(sInputFilename, ImageFormat.SFRM, ImageFormat.BMP);
		fOutput = new File(bmpFilename);
	
		
		try {
			this.sfrm2bmp_run(new FileInputStream(new File(sInputFilename)), new FileOutputStream(fOutput));
		} catch (FileNotFoundException e) {	
			logger.error("ImageConvert::sfrm2bmp_run: Fail to use input or output streams");
			e.printStackTrace();
		}
		return fOutput;
	} 

public void sfrm2bmp_run(InputStream iss, OutputStream oss)
throws ImgprocException {
		
		ImageSFRM isfrm = new ImageSFRM();
		
		isfrm.read(iss);
		byte[] bSFRMPixelData = isfrm.getBIntensityMapRGB();
		
		ImageBMP ibmp = new ImageBMP(isfrm.getNrows(), isfrm.getNcols(), bSFRMPixelData, new BufferedOutputStream(oss));

		ibmp.convert();
		if (ibmp.ioeFailure != null)
			throw new ImgprocException("BMP conversion failed: " + ibmp.ioeFailure.getMessage());
		

	} 

public void whichFormat () {
	String[] sWFormat = ImageIO.getWriterFormatNames();
	System.out.println("The Following images can be written using Java's ImageIO:");
	for (int ii = 0; ii < sWFormat.length; ii++) {
		System.out.print(sWFormat[ii] + " ");
	}

	String[] sRFormat = ImageIO.getReaderFormatNames();
	System.out.println();
	System.out.println("The Following images can be read using Java's ImageIO:");
	for (int ii = 0; ii < sRFormat.length; ii++) {
		System.out.print(sRFormat[ii] + " ");
	}

}
//Following methods are tools for use in ImageConvert:

private void checkImageFilenamePostfix(String sFilename,String pfx)
	throws ImgprocException {
	if ( !sFilename.endsWith(pfx)) {
		System.out.println("The filename does not end with the correct suffix");
		System.out.println("Filename: " + sFilename + " Suffix needed: " + pfx);
		System.out.println("If the file format is correct, " +
				"then please change filename before using this " +
				"program again.");
		System.out.println("Program exits");

		throw new ImgprocException("");
	}

}

private String changeImageFilenamePostfix(String sFilename, String sOld, String sNew)
	throws ImgprocException {
	checkImageFilenamePostfix(sFilename,sOld);
	//split filename
	String sReturn = sFilename.split("." + sOld)[0];
	//add new postfix
	sReturn = sReturn + "." + sNew;
	return sReturn;
}

}
