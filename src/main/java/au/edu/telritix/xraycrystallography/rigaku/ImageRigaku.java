package au.edu.telritix.xraycrystallography.rigaku;

import au.edu.telritix.xraycrystallography.imgproc.ByteConvert;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.poi.util.LittleEndian;

/**
 * Rigaku Raxis 2Data format.
 */
public class ImageRigaku implements BaseImage
{
    BufferedInputStream imageInputStream;
	HashMap<String, Object> header;
	int rows = 0;
	int cols = 0;
	int bytesPerLine = 0;
	int[] pixelData;
	int[] pixelIntensity; 	//for x-ray photon intensity.
	
	/**
	 * @param parInputStream
	 */
	public ImageRigaku(BufferedInputStream parInputStream)
	{
		imageInputStream = parInputStream;
		header = new HashMap<String, Object>();
		readHeader();
		readBinaryCC();
		processPixels();
	}
	
	
	/**
	 * private void readHeader()
	 * Purpose - Reads the Rigaku 2D header into a HashMap
	 */
	private void readHeader()
	{
		header.put("Device", readStringFromFront(10));
		header.put("Version", readStringFromFront(10));
		header.put("Crystal", readStringFromFront(20));
		header.put("Cry System", readStringFromFront(12));
		
		for(int i = 0; i < 6; i++)
			header.put("Cell-" + i, readFloatFromFront());
			
		header.put("Space", readStringFromFront(12));
		header.put("Mosaic", readFloatFromFront());
		header.put("Memo", readStringFromFront(80));
		header.put("Reserve", readStringFromFront(84));
		header.put("Date", readStringFromFront(12));
		header.put("Operator Name", readStringFromFront(20));
		header.put("Target", readStringFromFront(4));
		header.put("Wave", readFloatFromFront());
		header.put("MonoChro", readStringFromFront(20));
		header.put("MonoChro2", readFloatFromFront());
		header.put("Collimator", readStringFromFront(20));
		header.put("Filter", readStringFromFront(4));
		header.put("Camera", readFloatFromFront());
		header.put("KV", readFloatFromFront());
		header.put("Ma", readFloatFromFront());
		header.put("Focus", readStringFromFront(12));
		
		header.put("XrayMemo", readStringFromFront(80));
		
		// Read 4 Byte Integer
		header.put("Cyclinder", readIntFromFront());
		
		// 4 Byte Float
		header.put("Weissenberg", readFloatFromFront());
		header.put("Reserve2", readStringFromFront(56));
		 
	/////// Goniometer 
		
		header.put("Spindle", readStringFromFront(4));
		header.put("XrayAxis", readStringFromFront(4));
		
		for(int i = 0; i < 3; i++)
			header.put("Phi-" + i, readFloatFromFront());
		 
		// To read it as an Int.
		header.put("OSC", readIntFromFront());
		
		// Read as a 4 Byte Float
		 header.put("ExTime", readFloatFromFront());
		 
		for(int i = 0; i < 2; i++)
			header.put("Xray-" + i, readFloatFromFront());
		
		for(int i = 0; i < 3; i++)
			header.put("Circle-" + i, readFloatFromFront());
	    
		header.put("Mu", readFloatFromFront());
		
		// 204 bytes of Reserve 3;
		int[] reserve3 = new int[51];
		for(int i = 0; i < 51; i++)
			reserve3[i] = readIntFromFront();
						
		
	//////////// Camera				
		
		cols = readIntFromFront();
		rows = readIntFromFront();
		header.put("Pixel Width", cols);
		header.put("Pixel Height", rows);
		
		// To read them as Float
		header.put("Pixel Width Size", readFloatFromFront());
		header.put("Pixel Height Size", readFloatFromFront());
	
		bytesPerLine = readIntFromFront();
		header.put("Line Byte Length", bytesPerLine);
				
		// 4 Byte Int values.
		header.put("No Of Lines", readIntFromFront());
		header.put("ReadStart", readIntFromFront());
		header.put("ImagePlateNumber", readIntFromFront());
		
		header.put("Ratio", readFloatFromFront());
		for(int i = 0; i < 2; i++)
			header.put("Fading-" + i, readFloatFromFront());
		
	////////// Hardware
		header.put("CPU", readStringFromFront(10));
		header.put("IP", readStringFromFront(10));
		for(int i = 0; i < 3; i++)
			header.put("DRXZ-" + i, readIntFromFront());
		readBytesFromFront(5156);
	}
	
	
	/**
	 * private String readStringFromFront(int parByteLength)
	 * Purpose - Read a string from the Front of the file.  These strings are not NULL terminated
	 *
	 */
	private String readStringFromFront(int parByteLength)
	{
		return new String(readBytesFromFront(parByteLength));
	}
	
	
	/**
	 * private int readIntFromFront()
	 * Purpose - these numbers are written as 4 Byte big endian integers.
	 *
	 */
	private int readIntFromFront()
	{
		return ByteBuffer.wrap(readBytesFromFront(4)).getInt();
	}
	
	
	/**
	 * private float readFloatFromFront()
	 * Purpose - Reads four bytes, puts them together (big endian) and decodes the bits as a float.
	 *
	 * 
	 */
	private float readFloatFromFront()
	{
	    byte[] b = readBytesFromFront(4);
	    byte b1 = b[0];
	    byte b2 = b[1];
	    byte b3 = b[2];
	    byte b4 = b[3];
	    return Float.intBitsToFloat(((b1 & 0xFF) << 24) + ((b2 & 0xFF) << 16) + ((b3 & 0xFF) << 8) + (b4 & 0xFF));
	}
	
	
	/**
	 * private byte[] readBytesFromFront(int parByteLength)
	 * Purpose - Used for reading the header text
	 *
	 */
	private byte[] readBytesFromFront(int parByteLength)
	{
		byte[] b = new byte[parByteLength];
		try 
		{
			new DataInputStream(imageInputStream).readFully(b, 0, parByteLength);
		} 
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return b;
	}
	
	
	/**
	 * private void readBinary()
	 * Purpose - Used for reading the binary image data 
	 *
	 */
	private void readBinary()
	{
		checkDimensions();
		int pixelBytesPerLine = cols*2;
		int padding = bytesPerLine - pixelBytesPerLine;
		byte[]bytePadding = new byte[padding / 2];
		
		pixelData = new int[cols * rows];
		
		byte[][] pixelrow = new byte[cols][2];
		int pos = 0;
		
		try 
		{
			for(int j = 0; j < rows; j++)
			{
				for(int i = 0; i < cols; i++)
				{
					imageInputStream.read(pixelrow[i]);
				}
								
				for(int i = 0; i < cols; i++)
				{
					pixelData[pos++] = 
						convertRGBint03(intToByte2(convert3(LittleEndian.getUShort(pixelrow[i]))));
				}
				
				if (j == 1440 && cols > 2249)
				{
					int ipix1 = Byte2LttlEnd(pixelrow[2249]);
					int ipix2 = Byte2LttlEnd(pixelrow[2225]);
					System.out.println("ints are: " + ipix1 + " and " + ipix2); 
				}
																
				if(padding > 0)
				{
					imageInputStream.read(bytePadding);
					imageInputStream.read(bytePadding);
				}
			}
		} 
		catch (IOException e) 
		{
			System.out.println("Exception here");
			e.printStackTrace();
		}
	}

	
	/**
	 * private void readBinaryCC()
	 * Purpose - Used for reading the binary image data 
	 *
	 */
	private void readBinaryCC()
	{
		checkDimensions();
		
		int pixelBytesPerLine = cols*2;
		int padding = bytesPerLine - pixelBytesPerLine;
		System.out.println("padding is " + padding);
		
		byte[]bytePadding = new byte[padding];
		
		pixelData = new int[cols * rows];
		pixelIntensity = new int[cols * rows];
		
		byte[][] pixelrow = new byte[cols][2];
		
		DataInputStream disImage = new DataInputStream(imageInputStream);	// reads each pixel and padding whole
		
		try 
		{
			for(int j = rows - 1; j >= 0; j--)
			{
				for(int i = cols - 1; i >= 0; i--)
				{
					disImage.readFully(pixelrow[i]);
					
					pixelIntensity[j * cols + i] = byte2toInt(pixelrow[i]);												
				}
				disImage.readFully(bytePadding);
			}
		} 
		catch (IOException e) 
		{
			System.out.println("Exception here");
			throw new UncheckedIOException(e);
		}
	}
	
	

	/**
	 * private void checkDimensions()
	 * Purpose - Ensures the image dimensions read from the header describe a valid image.
	 *
	 */
	private void checkDimensions()
	{
		if (cols < 0 || rows < 0 || (long) bytesPerLine < (long) cols * 2
				|| (long) cols * rows > Integer.MAX_VALUE)
		{
			throw new IllegalArgumentException("Invalid image dimensions in header: "
					+ cols + " x " + rows + ", line length " + bytesPerLine);
		}
	}
	
	
	/**
	 * private int convert(int parValue)
	 * Purpose - to add a black center and keep the range of values in 2 byte.
	 * Half of the image is the negative of the image.
	 * 
	 */
	private int convert(int parValue)
	{
		if(32767 >= parValue)
			return parValue;
		else
			return (parValue + 32768) * 32;
	}

	
	/**
	 * private int convert2(int parValue)
	 * Purpose - to show bragg spots with no black background.
	 * 
	 */
	private int convert2(int parValue)
	{
		if(32767 >= parValue)
			return parValue;
		else
			return (parValue) * 32;
	}

	
	/**
	 * private int convert3(int parValue)
	 * Purpose - to show bragg spots with saturation of the background image, but not so badly as convert2
	 * 
	 */
	private int convert3(int parValue)
	{
		if(32767 >= parValue)
			return parValue;
		else
			return (65535);
	}

	
	/**
	 * @return the header
	 */
	public HashMap getHeader()
	{
		return header;
	}
	
	
	/**
	 * @return the pixelData
	 */
	public int[] getPixelData() 
	{
		return pixelData;
	}
	
	
	/**
	 * @return the cols
	 */
	public int getWidth() 
	{
		return cols;
	}
	
	
	/**
	 * @return the rows
	 */
	public int getHeight() 
	{
		return rows;
	}

	
	/*
	 * Specific functions to place in an additional Test Mode.
	 */
	public void writeHeaderToFile()
	{
		try
		{
			System.out.print("writing header .....");
			PrintWriter prHead = new PrintWriter(new BufferedWriter(new FileWriter("rigakuHeader.txt")));
			Set<String> setKeys = header.keySet();
			Iterator<String> itKeys = setKeys.iterator();
			String sKey;
			while (itKeys.hasNext())
			{
				sKey = itKeys.next();
				prHead.println(sKey + ": "  + (header.get(sKey)));
			}
			prHead.flush();
			prHead.close();
			System.out.println("Finished.");		
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/* function to write out a row to visualise R chart
	 * 
	 */
	public void writeRowToFile(int[] iData)
	{
		try
		{
			System.out.print("writing row .....");
			PrintWriter pwRow = new PrintWriter(new BufferedWriter(new FileWriter("rigakuRowPixel.txt")));
			for (int iii = 0; iii < iData.length; iii++)
			{
				pwRow.println(iData[iii]);
			}
			pwRow.flush();
			pwRow.close();
			System.out.println("Finished.");		
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/*
	 * Convert byte array to RGB int -- method 01
	 */
	
	public int convertRGBint01(byte[] bdata)
	{
		byte bRed = 0;
		byte bGrn = 0;
		byte bBlu = 0;
		
		if (bdata[1] == 0)
		{
			bRed = bdata[0];
			bGrn = 0;
			bBlu = 0;			
		}
		else
		{
			bRed = (byte) 255;
			bGrn = bdata[1];
			bBlu = bdata[1];						
		}
		
		return (bRed << 16) + (bGrn << 8) + bBlu;
	}
	
	/*
	 * Convert byte array to RGB int -- method 02
	 */
	
	public int convertRGBint02(byte[] bdata)
	{
		byte bRed = 0;
		byte bGrn = 0;
		byte bBlu = 0;
		
		bRed = bdata[1];
		bGrn = 0;
		bBlu = 0;			
		
		return (bRed << 16) + (bGrn << 8) + bBlu;
	}

	/*
	 * Convert byte array to RGB int -- method 03
	 */
	
	public int convertRGBint03(byte[] bdata)
	{
		byte bRed = 0;
		byte bGrn = 0;
		byte bBlu = 0;
		
		bRed = (byte) (255 - bdata[1]);
		bGrn = bRed;
		bBlu = bRed;			
		
		return (bRed << 16) + (bGrn << 8) + bBlu;
	}
	
	/*
	 * Converts value into little endian byte array
	 */
	private byte[] intToByte2(int parValue)
	{
		byte[] retValue = new byte[2];
		retValue[0] = (byte)(parValue & 0xFF);
		retValue[1] = (byte)(parValue >> 8 & 0xFF);
		return(retValue);
		
	}
	
	/*
	 * Method Byte2LttlEnd
	 */
	
	public static int Byte2LttlEnd(byte[] bLttlEnd)
	{
		int iOut = 0;
		int iLSB = ByteConvert.byte2Uint(bLttlEnd[0]);
		int iMSB = ByteConvert.byte2Uint(bLttlEnd[1]);
		
		iOut = iMSB << 8;
		iOut += iLSB;
		
		return iOut;
	}
	
	
	public int iColorMap(int iArr)
	{
		int iReturn = 0;
		byte bRed = 0;
		byte bGrn = 0;
		byte bBlu = 0;
		
		if (iArr > 255)
		{
			iArr = 255;
		}

		bRed = (byte) (255 - iArr);
		bGrn = bRed;
		bBlu = bRed;

		iReturn = ((bRed & 0xFF) << 16) + ((bGrn & 0xFF) << 8) + (bBlu & 0xFF);
		
		return iReturn;
	}
	
	public int iColorMap2(int iArr)
	{
		int iReturn = 0;
		byte bRed = 0;
		byte bGrn = 0;
		byte bBlu = 0;
		
		int itemp = iArr/ 16; 
				
		if (itemp > 255)
		{
			itemp = 255;
		}

		bRed = (byte) (255 - itemp);
		bGrn = bRed;
		bBlu = bRed;
		
		iReturn = ((bRed & 0xFF) << 16) + ((bGrn & 0xFF) << 8) + (bBlu & 0xFF);
		
		return iReturn;
	}
	
	
	public int[] iColorMap(int[] iArr)
	{
		int[] iRet = new int[iArr.length];
		for (int iii = 0; iii < iArr.length; iii++)
		{
			iRet[iii] = iColorMap(iArr[iii]);
		}
		return iRet;
	}
	
	
	public int byte2toInt(byte[] bdata)
	{
		int iLSB = bdata[1];
		if (iLSB < 0)
		{
			iLSB += 256;
		}
		int iMSB = bdata[0] << 8;			
		if (iMSB < 0)
		{
			iMSB += 65536;
		}
	
		int iRet = iMSB + iLSB;
				
		return iRet;
	}
	
	
	public void processPixels()
	{
		for (int jjj = 0; jjj < rows; jjj++)
		{
			for (int iii = 0; iii < cols; iii++)
			{
				pixelData[jjj*cols + iii] = iColorMap2(pixelIntensity[jjj*cols + iii]);
			}
		}
	}

}
