package au.edu.telritix.xraycrystallography.imgproc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * ImageSFRM_v09 is a subclass of ImageSFRM.<br> 
 * This subclass handles reading and processing for SFRM version 9 files.
 */
public class ImageSFRM_v09 extends ImageSFRM{
    /** #bytes per pixel from meta-data. 
	 * Can take vals of 1,2, or 4
	 */
	private int npixelb = 0;
    /** #overflow table entries from meta-data
	 */
	private int noverfl = 0;
    /** baseline offset for pixel values (currently not used)
	 */
	private int baseline = 0;
    /** total header size in bytes (512 * hdrblks)
	 */
	private int tHeadSz = 0;
    /** pixel image size in bytes from meta-data
	 */
	private int iImgSz = 0;
    /** Overflow table size in bytes from meta-data
	 */
	private int OvrflSz = 0;
    /** actual binary image data
	 */
	private byte[] bImageBlock;
    /** overflow table entries
	 */
	private int[] iOverflowTable;
    /** overflow table offsets
	 */
	private int[] iOverflowOffset;
	
    /** default constructor
	 */
	public ImageSFRM_v09(){
	}
    /** additional constructor used by ImageSFRM
	 * sets up members describing SFRM format
	 */
	public ImageSFRM_v09(int fmt, int ver, int hblk, Map mhead){
        format = fmt;
		version = ver;
		hdrblks = hblk;
		mHeader = mhead;
	}
	
	/** Reads the rest of a version 9 SFRM image from the input stream.
	 * The first 3 lines have already been read by ImageSFRM; the remaining image blocks
	 * including meta-data, pixel map and overflow tables are processed here.
	 */	
	public void read(InputStream iInStrm) throws ImgprocException{
		logger.debug("Start ImageSFRM_v09::read");
	  	isInput = iInStrm;
		try { // the stream is closed however the reading ends
			constructHeaderMap();
			setVitalParam();
			checkVitalParam();
			setDataBlocksSz();
			readDataBlocks();
			fillPixelMap();
			fillPixelMapByteBlRdYwWh();
		} finally {
			try {
				isInput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		logger.debug("end of ImageSFRM_v09::read");	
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
	/** get meta-data info in a Map data structure
	 */
	public Map getMetaDataMap(){
		return mHeader;
	}
	/** returns size of the file based upon the header information
	 */
	public long getFileSize(){
		lFileSize  = tHeadSz + iImgSz + OvrflSz;
		return lFileSize;
	}
	/** set RGB array simulating a black-red-yellow-white scale.
	 * Pixel in the scale of 0~85 ramp red from black to red.
	 * Pixel in the scale of 86~170 ramp green from red to yellow.
	 * Pixel in the scale of 171~255 ramp blue from yellow to white.
	 */	
	private void fillPixelMapByteBlRdYwWh() throws ImgprocException{
	  logger.debug("starting fillPixelMapByteBlRdYwWh");
      int iTotPix = nrows*ncols;
	  for (int ii = 0; ii <iTotPix; ii++){
		int iPixel = Math.min(iIntensityMap[ii], 255); // pixel value, saturating at 255
		if (iPixel <= 85){
		  bIntensityMapRGB[ii *3] = (byte) (iPixel * 3); // RED ramp
		  bIntensityMapRGB[ii *3+1] = (byte) 0; // no GREEN
		  bIntensityMapRGB[ii *3+2] = (byte) 0; // no BLUE
		} else if ((iPixel > 85) && (iPixel <= 170)){
		  bIntensityMapRGB[ii *3] = (byte) -1; //MAX(-1->255) RED
		  bIntensityMapRGB[ii *3+1] = (byte) ((iPixel -85) * 3); // GREEN ramp
		  bIntensityMapRGB[ii *3+2] = (byte) 0; // no BLUE
		} else if ((iPixel > 170) && (iPixel <= 255)){
		  bIntensityMapRGB[ii *3] = (byte) -1; //MAX RED
		  bIntensityMapRGB[ii *3+1] = (byte) -1; // MAX GREEN
		  bIntensityMapRGB[ii *3+2] = (byte) ((iPixel -170) * 3); // BLUE ramp
		} else {
		  System.out.println("Error in ImageSFRM::colorMapByteBlRdYwWh");
		  System.out.println("the decimal is out of 0-255 range");
		  throw new ImgprocException("in ImageSFRM_v09::fillPixelMapByteBlRdYwWh");
	    }
		if( bIntensityMapRGB[ii *3]  == (byte) 0x04){
		  logger.debug("R=04 when ii is: "+ii+ " and raw number is "+ByteConvert.byte2Uint(bImageBlock[ii])+" "+bImageBlock[ii]);	
		}
	  }
	  logger.debug("End fillPixelMapByteBlRdYwWh");
	}
    /** fill intensity map with decimal values of bytes read from the file
     * The arrangement of the SFRM images is like a matrix. 
	 * bImageBlock[] is 1D array read from the file.
	 * nrows and ncols are used to represent bImageBlock[] as a 2D matrix. 
     * Each pixel is made of npixelb little endian bytes.
     * When overflow entries exist, iOverflowTable[ii] replaces the pixel 
     * at the offset given by iOverflowOffset[ii].
	 */
	private void fillPixelMap() throws ImgprocException{
	if (npixelb == 1){
	  for ( int ii = 0; ii < nrows*ncols; ii++) {
	  iIntensityMap[ii] =  ByteConvert.byte2Uint(bImageBlock[ii]); // unsigned int conversion	
	  }					
	} else if ( npixelb == 2 ){
	  byte[] byte2 = new byte[2];
	  for ( int ii = 0; ii < nrows*ncols; ii++) {
    	byte2[0] = bImageBlock[2*ii];  
	  	byte2[1] = bImageBlock[2*ii+1];  
	    iIntensityMap[ii] =  ByteConvert.Byte2LttlEnd(byte2);
	  }				    					
	} else if ( npixelb == 4 ){
	  byte[] byte4 = new byte[4];	  
      for ( int ii = 0; ii < nrows*ncols; ii++) {
    	byte4[0] = bImageBlock[4*ii+0];  
    	byte4[1] = bImageBlock[4*ii+1];  
    	byte4[2] = bImageBlock[4*ii+2];  
    	byte4[3] = bImageBlock[4*ii+3];  
        iIntensityMap[ii] =  ByteConvert.Byte4LttlEnd(byte4);				  	  
	  }
	} else {
	  throw new ImgprocException("in fillPixelMap: npixelb should be 1, 2 or 4, but current npixelb = "+npixelb);
	}
	if (noverfl > 0){
	  logger.debug("fillPixelMap: apply byte overflow");
	  for (int ii=0; ii<iOverflowOffset.length; ii++){
		int iOffset = iOverflowOffset[ii];
		if (iOffset < 0 || iOffset >= iIntensityMap.length){
		  throw new ImgprocException("in fillPixelMap: overflow offset "+iOffset+" is outside the image");
		}
		iIntensityMap[iOffset] = iOverflowTable[ii];                  
	  }
	}
  }
    /** read the 1D byte array containing 2D pixel values from the image file,
     * followed by the overflow table entries
	 */
	private void readDataBlocks() throws ImgprocException{
		  logger.debug("Start: readDataBlocks"); 
		  try {
			isInput.readNBytes(bImageBlock, 0, bImageBlock.length);
            byte[] bLines = new byte[16];	
		    String sLine = new String(); 
		    for (int iii=0; iii<noverfl; iii++){
			  isInput.readNBytes(bLines, 0, bLines.length);
			  sLine = byteToAscii(bLines);
			  iOverflowOffset[iii] = Integer.parseInt(sLine.substring(9,16).trim());
			  iOverflowTable[iii] = Integer.parseInt(sLine.substring(0,9).trim());
            }
		} catch (IOException ioe) {
			logger.error("Error in readDataBlocks");
		    ioe.printStackTrace();
		    throw new ImgprocException("Fail to read the image or overflow table: " + ioe.getMessage());
		} catch(NumberFormatException nfe){
			 logger.error("Error in readDataBlocks");
		     throw new ImgprocException("Possible error - fail to convert integers in overflow table");
		}
		logger.debug("End: readDataBlocks");
	}
    /** Memory allocation for arrays
     * allocates memory to arrays.
	 */
	private void setDataBlocksSz(){
		  logger.debug("Start: setDataBlocksSz");
		  iIntensityMap = new int[nrows*ncols];
          bIntensityMapRGB = new byte[nrows*ncols*3];
          bImageBlock = new byte[iImgSz];
		  if (OvrflSz > 0){
			iOverflowTable = new int[noverfl];
			iOverflowOffset = new int[noverfl];
		  }
		  logger.debug("End: setDataBlocksSz");
	}
    /** set vital parameters from meta-data
	 */
	private void setVitalParam(){
		logger.debug("in setVitalParam method:");
	  npixelb       = Integer.parseInt(((String) mHeader.get("NPIXELB:")).trim());
	  nrows         = Integer.parseInt(((String) mHeader.get("NROWS  :")).trim());
	  ncols         = Integer.parseInt(((String) mHeader.get("NCOLS  :")).trim());
	  noverfl       = Integer.parseInt(((String) mHeader.get("NOVERFL:")).trim());	
	  iImgSz  = npixelb * nrows * ncols; // bytes: nbpxl * nrows * ncols 
	  OvrflSz         = noverfl * 16;            // each overflow table entry is 16 bytes
      logger.debug("iImgSz, OvrflSz");	
      logger.debug(iImgSz+" "+OvrflSz);
	  logger.debug("end of setVitalParam method:");
	}
	/** check that the vital parameters describe a consistent image
	 */
	private void checkVitalParam() throws ImgprocException{
	  if ((npixelb != 1) && (npixelb != 2) && (npixelb != 4)){
		throw new ImgprocException("in checkVitalParam: npixelb should be 1, 2 or 4, but current npixelb = "+npixelb);
	  }
	  if ((nrows < 0) || (ncols < 0) || (noverfl < 0)){
		throw new ImgprocException("in checkVitalParam: negative nrows, ncols or noverfl");
	  }
	  long lPix = (long) nrows * (long) ncols;
	  if ((lPix * 3 > Integer.MAX_VALUE) || (lPix * npixelb > Integer.MAX_VALUE)
			  || ((long) noverfl * 16 > Integer.MAX_VALUE)){
		throw new ImgprocException("in checkVitalParam: image dimensions are too large");
	  }
	}
	/** create Map containing metadata from the remaining header lines
	 * (the first 3 lines have already been read).
	 * Notably there are cases when data is split in the consecutive lines
	 * with the same keyword. This method joins these cases into a single coherent metaData entry.
	 */
	public void constructHeaderMap() throws ImgprocException{  
		int iHeaderLines = 0;
	    int iNbytes = 0;
	    byte[] bLines = new byte[80];	
		String sData = new String();
		String sDataPrev = new String();
	    String sLine = new String();
		String sHead = new String();
		String sHeadPrev = new String();
		int iCompare = 1;		  
		logger.debug("Start: constructHeaderMap method");
		tHeadSz = 512*hdrblks; // Total # bytes of header block
		if(((tHeadSz == 0)||(tHeadSz%80 != 0))) {
		  logger.debug("EXIT: Err Total Header Block Size is "+tHeadSz);
		  throw new ImgprocException("in ImageSFRM_v09::construcHeaderMap");
     	}
		iHeaderLines = tHeadSz/80; // 80 bytes/line
		logger.debug("H Lines "+iHeaderLines);
		for (int iii=0; iii<(iHeaderLines-3); iii++){
		  try {
			iNbytes = isInput.readNBytes(bLines, 0, bLines.length);
		    sLine = byteToAscii(bLines);
			sHead = sLine.substring(0,8);
			iCompare = (sHead.compareTo(sHeadPrev));
			if (iCompare == 0){ // if previous sHead = new sHead
		      sData = sDataPrev+"  "+sLine.substring(8,80);
		    } else { // if previous sHead != new sHead
		      sData = sLine.substring(8,80); // get new raw 
			}
			mHeader.put(sHead, sData);
			sHeadPrev = sHead;
			sDataPrev = sData;
		  } catch (IOException ioe) {
	    	ioe.printStackTrace();
			logger.error("Error in constructHeaderMap method");
			throw new ImgprocException("in ImageSFRM_v09::constructHeaderMap: " + ioe.getMessage());
		  }   
		}
		logger.debug("End: constructHeaderMap method");
	}
}
