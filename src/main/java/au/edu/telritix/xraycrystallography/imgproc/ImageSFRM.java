package au.edu.telritix.xraycrystallography.imgproc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * ImageSFRM is a class for reading images with SFRM format<br><br>
 * ImageSFRM class is a superclass of ImageSFRM_v11 class and ImageSFRM_v09 class.
 * These two subclasses handle actual image reading for versions 11 (and 13) and 9, respectively.<br/><br/>
 * This class also provides some utility methods necessary for byte manipulation<br><br>
 */
public class ImageSFRM extends ImageFormat{
    /** identifying the file as SFRM
     */
    protected int format = 0;
	/** SFRM version (9, 11 or 13)
	 */
	protected int version = 0; 
    /** number of 512 byte blocks in the header.  must be an integer
	 */
	protected int hdrblks = 0;
    /** number of rows
     */
	protected int nrows = 0; 
	/** number of columns
	 */
	protected int ncols = 0;
    /** buffer for reading 1st 3 lines
     */
	byte[] bHeader = new byte[11];
    /** map containing all meta-data (ASCII header)
     */
	Map mHeader = new HashMap();
    /** 1D (int) array containing pixel values (see {@link ImageSFRM_v09#fillPixelMap})
     */
    int[] iIntensityMap;
    /** 1D (long) array containing pixel values
     */
	long[] lIntensityMap;
    /** 1D (byte) array of pixel values encapsulating RGB information
     */
	byte[] bIntensityMapRGB;
    /** filesize is used to wait for when the files are still being created
     */
	protected long lFileSize = 0;
    /** time is used to wait for file creation to complete
     */
	protected final long lWAIT_MS = 100;
    /** time limit[millis] for file creation
     */
	protected final long lWAIT_LIMIT = 60000;
	
	/** used for logging
	 */
	static Logger logger = Logger.getLogger("sfrmLogger");

	/**
     * main method for debugging
     * @param args SFRM image name given as args[0]
	 */
	public static void main(String[] args){
    String sFilename = args[0];
    ImageSFRM isfrm = new ImageSFRM();
	logger.debug("Start ImageSFRM main:");
    try {
		isfrm.read(new FileInputStream(new File(sFilename)));
	} catch (ImgprocException e) {
		e.printStackTrace();
	} catch (FileNotFoundException fnfe) {
		fnfe.printStackTrace();
	}
	logger.debug("end of program ImageSFRM");
	} 
	/** Reads an SFRM image from the given input stream.
	 * The first 3 lines are processed here; the remaining image blocks
	 * including meta-data, pixel map and overflow tables are processed by the version specific subclass.
	 */	
	public void read(InputStream iss) throws ImgprocException{
		isInput = iss; // file stream is passed via calling method
		try { // the stream is closed however the reading ends
    readFirst3Lines();
	if ((version == 11) || (version == 13)){
    ImageSFRM_v11 isfrm = new ImageSFRM_v11(format, version, hdrblks, mHeader);
	isfrm.read(isInput);
	bIntensityMapRGB = isfrm.getBIntensityMapRGB();
	mHeader = isfrm.getMetaDataMap();
	nrows = isfrm.getNrows();
	ncols = isfrm.getNcols();} else if (version == 9){
	ImageSFRM_v09 isfrm = new ImageSFRM_v09(format, version, hdrblks, mHeader);
	isfrm.read(isInput);
	bIntensityMapRGB = isfrm.getBIntensityMapRGB();
	mHeader = isfrm.getMetaDataMap();
	nrows = isfrm.getNrows();
	ncols = isfrm.getNcols();} else{
		String sException = "SFRM version " + version + " is not valid. Valid versions are 9,11";
		throw new ImgprocException(sException);
	}
		} finally {
		try {
			isInput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
	}
	/** provides 1D (byte) array of RGB pixel values
	 */
	public byte[] getBIntensityMapRGB(){
		return bIntensityMapRGB;
	}
    /** provides number of rows 
	 */
	public int getNrows(){
		return nrows;
	}
    /** provides number of columns 
	 */
	public int getNcols(){
		return ncols;
	}
	/** method to create blue border for image enhancement
	 * currently not used
     */
	private void fillBorder(){
	  int iTotPix = nrows*ncols; 
	  for (int ii=0; ii<ncols; ii++){
	  	bIntensityMapRGB[ii*3] = 0;
		bIntensityMapRGB[ii*3+1] = 0;
		bIntensityMapRGB[ii*3+2] = (byte) -1;
	  }
	  for (int ii=iTotPix-1; ii>=iTotPix-ncols; ii--){
		bIntensityMapRGB[ii*3] = 0;
		bIntensityMapRGB[ii*3+1] = 0;
		bIntensityMapRGB[ii*3+2] = (byte) -1;	  	
	  }
	  for (int ii=0; ii<iTotPix; ii+=ncols){
		bIntensityMapRGB[ii*3] = 0;
		bIntensityMapRGB[ii*3+1] = 0;
		bIntensityMapRGB[ii*3+2] = (byte) -1;	  	
	  }
	  for (int ii=ncols-1; ii<iTotPix; ii+=ncols){
		bIntensityMapRGB[ii*3] = 0;
		bIntensityMapRGB[ii*3+1] = 0;
		bIntensityMapRGB[ii*3+2] = (byte) -1;	  	
	  }
	}
    /** Helper method to round a positive int up to the next multiple of 16.
	 * Values of 0 or less are returned unchanged.
	 */
	protected int padding16(int iIn){
	  int iOut = 0;
	  if(iIn > 0){
	  	iOut = ((iIn-1)/16)*16+16;  
	  } else{
	  	iOut = iIn;
	  }
	  return iOut;
	}
	/** Read 1st 3 lines from the SFRM file and sets member variables 
	 */
	private void readFirst3Lines() throws ImgprocException{
		logger.debug("Start: readFirst3Lines method");
        byte[] bLines = new byte[80];	
		String sData = new String();	
		String sLine = null;
		try {
		// 1st Line
        int iNbytes = isInput.readNBytes(bLines, 0, bLines.length);
		sLine = byteToAscii(bLines);
        sData = parseHeader(sLine,"FORMAT :");
		mHeader.put("FORMAT :",sData); // possibly unnecessary
        format = Integer.parseInt(sData.trim());
		logger.debug("Number of Bytes = "+iNbytes+" format is "+format);
        // 2nd Line
		iNbytes = isInput.readNBytes(bLines, 0, bLines.length);
		sLine = byteToAscii(bLines);
		sData = parseHeader(sLine,"VERSION:");
		mHeader.put("VERSION:",sData); // possibly unnecessary
		version = Integer.parseInt(sData.trim());
		logger.debug("Number of Bytes = "+iNbytes+" version is "+version);
		// 3rd Line
		iNbytes = isInput.readNBytes(bLines, 0, bLines.length);
		sLine = byteToAscii(bLines);
		sData = parseHeader(sLine,"HDRBLKS:");
		mHeader.put("HDRBLKS:",sData); // possibly unnecessary
		hdrblks = Integer.parseInt(sData.trim());
		logger.debug("Number of Bytes = "+iNbytes+" hdrblks is "+hdrblks);
		} catch(IOException ioe){
			ioe.printStackTrace();
			logger.error("Failure to read first 3 lines of sfrm images");
		}
		logger.debug("End: readFirst3Lines method");
	}
    /** helper method to parse an individual 80 character line of the ASCII header.<br> 
	 * The 8 character keyword (e.g. 'FORMAT :', 'NPIXELB:', 'NROWS  :')
	 * must match {@code sHeaderExp}; the remaining 72 characters are returned.
	 */
	protected String parseHeader(String sIn, String sHeaderExp) throws ImgprocException{
		String sData = new String();
		if (sIn.length() == 80){ 		
			int iCompare = sIn.substring(0,8).compareTo(sHeaderExp);
			if (iCompare != 0){
				logger.error("EXIT: String header is unexpected Header>"+sIn.substring(0,8));
		    	throw new ImgprocException("in ImageSFRM::parseHeader");} else{
			sData = sIn.substring(8,80);
		    }
		} else {
			logger.error("EXIT: String length is not 80");
			throw new ImgprocException("in ImageSFRM::parseHeader");
		}
		logger.debug("sData is :"+sData);
		return sData;
	}
    /** helper method to parse the whole 80 character line of the ASCII header.<br> 
	 * The 8 character keyword is excluded without being checked
	 * and the remaining 72 characters are returned.
	 */
	protected String parseHeader(String sIn) throws ImgprocException{
		String sData = new String();
		if (sIn.length() == 80){ 		
			sData = sIn.substring(8,80);
		} else {
			logger.error("EXIT: String length is not 80");
			throw new ImgprocException("in ImageSFRM::parseHeader");
		}
		logger.debug("sData is :"+sData);
		return sData;
	}
	
    /** Helper method to convert {@code bArr} into one single ascii string 
	 */
	protected String byteToAscii(byte[] bArr){
		char[] cArr = new char[bArr.length];
		for (int iii=0; iii<bArr.length; iii++){
		  cArr[iii] = (char) (bArr[iii] &0xFF);
		}
		String sOut = new String(cArr);
    return sOut;
	}
    /** Prints the first character of the decimal value of each byte in {@code bArray} to the screen  
	 */
	protected void printByte(byte[] bArray){
		for (int i=0; i<bArray.length; i++){
			Byte bb = Byte.valueOf(bArray[i]);
			logger.debug("byte is "+ bb);
			System.out.println(bb.toString().charAt(0));
		}
	}
    /** Method to print meta-data header ASCII in a Map
	 */
	protected void checkMap(Map mIn){	
		Set sme = mIn.entrySet();
		System.out.println("Starting Printing SFRM Meta-Data");
		for (Iterator mit = sme.iterator(); mit.hasNext();){
		  Map.Entry me = (Map.Entry) mit.next();
		  System.out.print(me.getKey());
		  System.out.println(me.getValue());
		}
		System.out.println("SFRM Meta-Data printing complete.");
	}
    /** get meta-data info in a Map data structure
	 */
	public Map getMetaDataMap(){
		return mHeader;
	}
    /** Pauses program while the image file is being created or is incomplete,
     * until it reaches {@code getFileSize} bytes or the time limit is exceeded.
	 */
	protected void waitForFileCreationToComplete(long getFileSize) throws ImgprocException{
		long lTimer = 0;
        while (fImgSrc.length() < getFileSize) {
		  try {
			if (lTimer < lWAIT_LIMIT){
		      Thread.sleep(lWAIT_MS);
			  lTimer += lWAIT_MS;
			} else {
			  float fTimerMin = (lTimer/1000)/60;
			  System.out.println("Waited over "+fTimerMin+" minutes");
			  System.out.println("Program exiting");
			  throw new ImgprocException("in ImageSFRM::waitForFileCreation...");
			}
		  } catch (InterruptedException e) {
			e.printStackTrace();
		  }
	  }						   
	}
}
