package au.edu.telritix.xraycrystallography.imgproc;

/**
 * Utility methods for turning the bytes of an image file into unsigned
 * and little endian integer values.
 */
public class ByteConvert {

	/** returns {@code bIn} as an unsigned value (0~255)
	 */
	public static int byte2Uint(byte bIn){
		return bIn & 0xFF;
	}
	/** returns the unsigned 16 bit value of 2 little endian bytes
	 */
	public static int Byte2LttlEnd(byte[] bLttlEnd){
		return (byte2Uint(bLttlEnd[1]) << 8) + byte2Uint(bLttlEnd[0]);
	}
	/** returns the 32 bit value of 4 little endian bytes
	 */
	public static int Byte4LttlEnd(byte[] bLttlEnd){
		return (byte2Uint(bLttlEnd[3]) << 24) + (byte2Uint(bLttlEnd[2]) << 16)
				+ (byte2Uint(bLttlEnd[1]) << 8) + byte2Uint(bLttlEnd[0]);
	}
}
