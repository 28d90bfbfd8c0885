/*
 * Decodes a sectioned detector frame from a stream into an integer intensity array and a
 * 3-bytes-per-pixel colour array, and keeps the text header as a key/value map. read runs a fixed
 * pipeline: parse header lines, take the sizes and counts from the map, reject sizes that would
 * overflow, allocate buffers, read the pixel block and the three correction tables in order,
 * decode the tables to ints, then build both pixel maps. Each step relies on fields set by the
 * step before it, so the order in read cannot change. The fields shared by these steps are set
 * only during read.
 */
package au.edu.telritix.xraycrystallography.imgproc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class ImageSFRM_v11 extends ImageSFRM {
	/**
	 * Bytes per stored pixel and per underflow-table entry, taken from the first and second values
	 * of the NPIXELB header entry.
	 */
	private int npixelb_i=0;
	private int npixelb_u=0;
	/**
	 * Entry counts for the underflow, 2-byte and 4-byte overflow tables, taken from the three
	 * NOVERFL values; fillPixelMap treats an underflow count of -1 as a case that skips the
	 * baseline step.
	 */
	private int noverfl_u=0;
	private int noverfl_2=0;
	private int noverfl_4=0;
	private int baseline=0;
	/**
	 * Byte sizes of each section: the header is 512 bytes per header block, and the three table
	 * sizes are padded by padding16.
	 */
	private int tHeadSz=0, iImgSz=0, UndrflSz=0, Ovrfl2Sz=0, Ovrfl4Sz=0;
	/**
	 * Raw bytes exactly as read from the stream, one array per section.
	 */
	private byte [] bImageBlock;
	private byte [] bUnderflowTable;
	private byte [] bOverflow2Table;
	private byte [] bOverflow4Table;
	/**
	 * Decoded table values, one int per entry, so each array's length is the entry count rather
	 * than the padded byte size.
	 */
	private int [] iUnderflowTable;
	private int [] iOverflow2Table;
	private int [] iOverflow4Table;
	

	public ImageSFRM_v11(){
		
	}
	/**
	 * Copies the format, version, header block count and the map the header is parsed into; the
	 * map must be non-null before read calls constructHeaderMap.
	 */
	public ImageSFRM_v11(int fmt, int ver, int hblk, 
			Map mhead) {
		format = fmt;
		version = ver;
		hdrblks = hblk;
		mHeader = mhead;

	}
	
	
	@Override
	public void read(InputStream iInStrm) throws ImgprocException{
		logger.debug("Start ImageSFRM::read");
		isInput=iInStrm;
		try{ // the stream is closed however the reading ends
			// Each step uses what the one before it set: sizes come from the map, the check has to
			// run before allocation so that wrapped int sizes never reach new, and the int tables
			// must be decoded before fillPixelMap reads them.
			constructHeaderMap();
			setVitalParam();
			checkVitalParam();
			setDataBlocksSz();
			readDataBlocks();
			convertOvUnFlowTable();
			
			fillPixelMap();
			fillPixelMapByteBlRdYwWh();
		}finally{
			try{
				isInput.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	
		logger.debug("end of ImageSFRM::read");
	}

	@Override
	public byte[] getBIntensityMapRGB() {
		return bIntensityMapRGB;
	}

	@Override
	public int getNrows() {
		return nrows;
	}

	@Override
	public int getNcols() {
		return ncols;
	}


	@Override
	public Map getMetaDataMap() {
		return mHeader;
	}
	public long getFileSize(){
		// Gives the full byte count of the frame; before read has run, all five sizes are still 0.
		lFileSize = tHeadSz + iImgSz + UndrflSz + Ovrfl2Sz + Ovrfl4Sz;
		return lFileSize;
	}
	
	/**
	 * Turns each raw pixel byte into a black-red-yellow-white ramp with three bands of 85 levels:
	 * 0-85 raises red, 86-170 keeps red full and raises green, and 171-255 keeps both full and
	 * raises blue.
	 */
	private void fillPixelMapByteBlRdYwWh() throws ImgprocException{
		logger.debug("starting fillPixelMapByteBlRdYwWh");
		int iTotPix = nrows*ncols;
		for (int ii=0; ii<iTotPix; ii++){
			int iPixel =ByteConvert.byte2Uint(bImageBlock[ii]);
			if (iPixel<=85) {
				if (ii==250341) logger.debug("less 85");
				// The byte cast keeps the low 8 bits, so a signed byte gives the same colour as
				// its unsigned value: raw 200 is stored as -56, (-56-170)*3 = -678, which casts to
				// 90, the same as (200-170)*3.
				bIntensityMapRGB [ii*3] = (byte) (bImageBlock[ii]*3);
				bIntensityMapRGB [ii*3+1]= 0;
				bIntensityMapRGB [ii*3+2]= 0;
			}
			else if (iPixel<=170) {
				if (ii==250341) logger.debug("less 170");
				// -1 as a byte is 255, full intensity.
				bIntensityMapRGB [ii*3]= -1;
				bIntensityMapRGB [ii*3+1]= (byte) ((bImageBlock[ii]-85)*3);
				bIntensityMapRGB [ii*3+2]= 0;
			}
			else {
				if (iPixel>255){
					//if done correctly should not reach this part
					System.out.println("Error in ImageSFRM::colorMapByteBlRdYwWh");
					System.out.println("the decimal is out of 0-255 range");
					throw new ImgprocException("in ImageSFRM_v11::fillPixelMapByteBlRdYwWh");
				}
				else{
					if (ii==250341) logger.debug("less 255");
					bIntensityMapRGB [ii*3]= -1;
					bIntensityMapRGB [ii*3+1]= -1;
					bIntensityMapRGB [ii*3+2]= (byte) ((bImageBlock[ii]-170)*3);
				}
			}
			if (bIntensityMapRGB [ii*3] ==4 ) logger.debug("R=04 when ii is: "+ii + " and raw number is "+ByteConvert.byte2Uint(bImageBlock[ii])+
					" "+ bImageBlock[ii]);
		}
		logger.debug("End fillPixelMapByteBlRdYwWh");
	}	
	@SuppressWarnings("unused")
	private void fillPixelMapRGB() throws ImgprocException {
		logger.debug("starting fillPixelMapRGB");
		if (npixelb_i == 1) {
			int iTotPix = nrows*ncols;
			for (int ii=0; ii<iTotPix; ii++){
				bIntensityMapRGB [ii*3]= bImageBlock[ii]; //R
				bIntensityMapRGB [ii*3+1]= 0;             //G
				bIntensityMapRGB [ii*3+2]= 0;             //B
							
			}
			
			//no baseline used - just substitute the overflow rows
			if (noverfl_2 >0 ||noverfl_4 > 0){
				logger.debug ("fillPixelMap: apply 2byte overflow");
				int ov2Count=0;
				int ov4Count=0;
				byte [] b2Tmp=new byte [2];
				byte [] b4Tmp=new byte [4];
				for (int ii=0; ii<iTotPix; ii++){
					if (bImageBlock[ii]==255){
						b2Tmp[0]=bOverflow2Table [ov2Count*2];
						b2Tmp[1]=bOverflow2Table [ov2Count*2+1];
						ov2Count++;
						if (b2Tmp[0]==255 && b2Tmp[1]==255) {
							b4Tmp[0]=bOverflow4Table[ov4Count*4];
							b4Tmp[1]=bOverflow4Table[ov4Count*4+1];
							b4Tmp[2]=bOverflow4Table[ov4Count*4+2];
							b4Tmp[3]=bOverflow4Table[ov4Count*4+3];

							

							ov4Count++;
							if (b4Tmp[3]==0) {
								bIntensityMapRGB[ii*3]   = (byte) -1;  //this is 255
								bIntensityMapRGB[ii*3+1] = (byte) -1;
								bIntensityMapRGB[ii*3+2] = b4Tmp[2];
							}
							else{
								bIntensityMapRGB[ii*3]   = b4Tmp[3];
								bIntensityMapRGB[ii*3+1] = b4Tmp[3];
								bIntensityMapRGB[ii*3+2] = (byte) -1;  //this is 255
							}
						}
						else{
							bIntensityMapRGB[ii*3]   = (byte) -1;  //this is 255
							bIntensityMapRGB[ii*3+1] = b2Tmp[1];
							bIntensityMapRGB[ii*3+2] = 0;
						}
					}
					
				}
				
			}
		}
		else{
			logger.error("This methods is not designed for caseswhere npixel_i is not 1");
			throw new ImgprocException("in ImageSFRM_v11::fillPixelMaoRGB");
		}
		logger.debug("finishing fillPixelMapRGB");
	}

	private void fillPixelMap () {
		// Starts from each raw byte read as an unsigned 0-255 value; the correction passes below
		// replace marker values in place.
		for (int ii=0; ii<nrows*ncols; ii++){
			iIntensityMap[ii]=ByteConvert.byte2Uint(bImageBlock[ii]);
		}
		if (noverfl_2>0){
			logger.debug ("fillPixelMap: apply 2byte overflow");
			int jCount=0;
			// Each 255 marker takes the next 2-byte overflow entry in pixel order; once the table
			// runs out, any further 255s stay as they are.
			for (int ii=0; ii<iIntensityMap.length; ii++){
				if (iIntensityMap[ii] == 255 && jCount < iOverflow2Table.length){
					iIntensityMap[ii] =iOverflow2Table[jCount];
					jCount++;
				}
			}
		}
		if (noverfl_4>0){
			logger.debug ("fillPixelMap: apply 4byte overflow");
			int jCount=0;
			// This pass has to follow the 2-byte pass, since it looks for 65535, which only a
			// 2-byte entry can produce: raw 255, then 2-byte entry 65535, then the next 4-byte
			// entry, for example 70000.
			for (int ii=0; ii<iIntensityMap.length; ii++){
				if (iIntensityMap[ii] == 65535 && jCount < iOverflow4Table.length){
					iIntensityMap[ii] = iOverflow4Table[jCount];
					jCount++;
				}
			}
		}
		if(noverfl_u>0){
			logger.debug("fillPixelMap: apply underflow");
			int jCount=0;
			for (int ii=0; ii<iIntensityMap.length; ii++){
				// Zero pixels take the next underflow entries in order, again only while entries
				// remain.
				if (iIntensityMap[ii] == 0 && jCount < iUnderflowTable.length){
					iIntensityMap[ii] =iUnderflowTable[jCount];
					jCount++;
				}
			}
		}
		else if (noverfl_u != -1){
			logger.debug("fillPixelMap: apply baseline");
			// With no underflow table, and a count other than -1, baseline is added to every pixel
			// instead.
			for (int ii=0; ii<iIntensityMap.length; ii++){
					iIntensityMap[ii] +=baseline;
				
			}
		}
	}

	private void convertOvUnFlowTable() throws ImgprocException {
		byte [] b2tmp=new byte [2];
		byte [] b4tmp=new byte [4];
		if(noverfl_u>0){
			// Underflow entries are 1 or 2 bytes each, depending on the second NPIXELB value; a
			// 2-byte entry is decoded by Byte2LttlEnd from its pair, and any other width stops the
			// read.
			if(npixelb_u == 1){
				for (int ii=0; ii<iUnderflowTable.length; ii++){
					iUnderflowTable[ii]= ByteConvert.byte2Uint(bUnderflowTable[ii]);			
				}
			}
			else if (npixelb_u==2){
				for (int ii=0; ii<iUnderflowTable.length; ii++){
					b2tmp[0]=bUnderflowTable[2*ii];
					b2tmp[1]=bUnderflowTable[2*ii+1];
					iUnderflowTable[ii]=ByteConvert.Byte2LttlEnd(b2tmp);
				}
			}
			else { 
				logger.error("in convertOvUnFlowTable: NPIXELB is not 1 or 2 - this case not accounted for");
				throw new ImgprocException("in ImageSFRM_v11::convertOvUnFlowTable");
			}
		}
		if (noverfl_2>0){
			// Entry ii uses bytes 2*ii and 2*ii+1, so only the first noverfl_2 entries are decoded
			// and the padding bytes at the end are ignored.
			for (int ii=0; ii<iOverflow2Table.length; ii++){
				b2tmp[0]=bOverflow2Table[2*ii];
				b2tmp[1]=bOverflow2Table[2*ii+1];
				iOverflow2Table[ii]=ByteConvert.Byte2LttlEnd(b2tmp);
			}
		}
		if(noverfl_4>0){
			for (int ii=0; ii<iOverflow4Table.length; ii++){
				b4tmp[0]=bOverflow4Table[4*ii];
				b4tmp[1]=bOverflow4Table[4*ii+1];
				b4tmp[2]=bOverflow4Table[4*ii+2];
				b4tmp[3]=bOverflow4Table[4*ii+3];
				iOverflow4Table[ii]=ByteConvert.Byte4LttlEnd(b4tmp);
			}
		}
	}

	private void readDataBlocks() throws ImgprocException {
		logger.debug("Start: readDataBlocks");
		try {
			// Sections are read back to back in the order the file stores them; if the stream ends
			// early, readNBytes fills less, and the rest of the array stays zero.
			isInput.readNBytes(bImageBlock, 0, bImageBlock.length);
			if (UndrflSz>0) isInput.readNBytes(bUnderflowTable, 0, bUnderflowTable.length);
			if (Ovrfl2Sz>0) isInput.readNBytes(bOverflow2Table, 0, bOverflow2Table.length);
			if (Ovrfl4Sz>0) isInput.readNBytes(bOverflow4Table, 0, bOverflow4Table.length);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			logger.error("Error in readDataBlocks");
			throw new ImgprocException("in ImageSFRM_v11::readDataBlocks: " + ioe.getMessage());
		}
		logger.debug("End: readDataBlocks");
	}

	private void setDataBlocksSz() {
		logger.debug("Start: setDataBlocksSz");
		// The colour array needs three bytes per pixel, which is why checkVitalParam tests against
		// max(npixelb_i, 3).
		iIntensityMap = new int [nrows*ncols];
		bIntensityMapRGB = new byte [nrows*ncols*3];
		bImageBlock = new byte[iImgSz];
		// Tables with a size of zero are never allocated, so they stay null; every later use is
		// guarded by the matching count being greater than 0.
		if (UndrflSz>0) {
			bUnderflowTable = new byte [UndrflSz];
			iUnderflowTable = new int [noverfl_u];
		}
		if (Ovrfl2Sz>0) {
			bOverflow2Table = new byte [Ovrfl2Sz];
			iOverflow2Table = new int [noverfl_2];
		}
		if (Ovrfl4Sz>0){
			bOverflow4Table = new byte [Ovrfl4Sz];
			iOverflow4Table = new int [noverfl_4];
		}
		logger.debug("End: setDataBlocksSz");
	}

	private void checkVitalParam() throws ImgprocException {
		// Works in long so that bad header values are caught before an int product wraps: 50000
		// rows by 50000 columns gives 2.5e9 pixels, which is over Integer.MAX_VALUE and is
		// rejected here. The table limits leave 16 bytes of headroom for the padding.
		long lPix = (long) nrows * ncols;
		if (nrows < 0 || ncols < 0 || npixelb_i < 1
				|| lPix * Math.max(npixelb_i, 3) > Integer.MAX_VALUE
				|| (long) npixelb_u * noverfl_u > Integer.MAX_VALUE - 16
				|| 2L * noverfl_2 > Integer.MAX_VALUE - 16
				|| 4L * noverfl_4 > Integer.MAX_VALUE - 16) {
			logger.error("in checkVitalParam: header sizes out of range");
			throw new ImgprocException("in ImageSFRM_v11::checkVitalParam");
		}
	}

	private void setVitalParam() {
		logger.debug("in setVitalParam method:");
		// The split pattern matches one or more spaces, so "1 2" and "1    2" both give the fields
		// 1 and 2.
		npixelb_i=Integer.valueOf(((String)mHeader.get("NPIXELB:")).split("  *")[0].trim());
		npixelb_u=Integer.valueOf(((String)mHeader.get("NPIXELB:")).split("  *")[1].trim());
		nrows=Integer.valueOf(((String)mHeader.get("NROWS  :")).trim());
		ncols=Integer.valueOf(((String)mHeader.get("NCOLS  :")).trim());
		noverfl_u=Integer.valueOf (((String)mHeader.get("NOVERFL:")).split("  *")[0].trim());
		noverfl_2=Integer.valueOf (((String)mHeader.get("NOVERFL:")).split("  *")[1].trim());
		noverfl_4=Integer.valueOf (((String)mHeader.get("NOVERFL:")).split("  *")[2].trim());
		// These int products may wrap on large headers; checkVitalParam, which runs next, rejects
		// such headers before the sizes are used.
		iImgSz = npixelb_i*nrows*ncols;
		UndrflSz = 	padding16( npixelb_u * noverfl_u );
		Ovrfl2Sz = 	padding16 ( 2 * noverfl_2 );
		Ovrfl4Sz = 	padding16 ( 4 * noverfl_4 );
		// A negative underflow count can make this size negative; clamping it to 0 means the
		// underflow table is not allocated or read.
		if (UndrflSz<0) UndrflSz=0;
		logger.debug("iImgSz, UndrflSz, Ovrfl2Sz, Ovrfl4Sz");
		logger.debug(iImgSz+" "+UndrflSz+" "+Ovrfl2Sz+" "+Ovrfl4Sz);
		logger.debug("end of setVitalParam method:");
	}

	public void constructHeaderMap() throws ImgprocException {
		int iHeaderLines=0;
		int iNbytes=0;
		byte [] bLines = new byte [80];
		String sData = new String();
		String sDataPrev = new String();  //for converting multiple lines
		String sLine = new String();
		String sHead = new String();
		String sHeadPrev = new String();
		int iCompare=1;
		
		logger.debug("Start: constructHeaderMap method");
		// The header must be a nonzero multiple of 80-byte lines: 15 blocks make 7680 bytes, which
		// is 96 lines, and the loop reads 93 of them.
		tHeadSz = 512 * hdrblks;
		if (tHeadSz !=0 && tHeadSz % 80 == 0){
			iHeaderLines = tHeadSz / 80;
			logger.debug("H Lines "+iHeaderLines);
			
			// the last three 80-byte header lines are not read
			for (int iii=0; iii< iHeaderLines-3; iii++) {
				try {
					iNbytes = isInput.readNBytes(bLines, 0, bLines.length);
					sLine = byteToAscii (bLines);
					// Each line is an 8-character key, such as "NROWS  :", followed by a
					// 72-character value.
					sHead = sLine.substring(0,8);
				
					//if sHead is same as one previous
					iCompare = sHead.compareTo(sHeadPrev);
					// Consecutive lines that share a key are joined with two spaces and overwrite
					// the map entry, so two "NOVERFL:" lines in a row give one value holding both;
					// the same key appearing again later, not next to the first, replaces the
					// earlier value.
					if (iCompare==0){
						sData = sDataPrev + "  " + sLine.substring(8,80);
					}
					else{
						sData = sLine.substring(8,80);
					}
			
					mHeader.put(sHead, sData);
					sHeadPrev =sHead;
					sDataPrev = sData;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					logger.error("Error in constructHeaderMap method");
					throw new ImgprocException("in ImageSFRM_v11::constructHeaderMap: " + ioe.getMessage());
				}

			}
			logger.debug("End: constructHeaderMap method");
		}
		else {
			logger.debug("EXIT: Err Total Header Block Size is "+tHeadSz);
			throw new ImgprocException("in ImageSFRM_v11::constructHeaderMap");
		}

	}

}
