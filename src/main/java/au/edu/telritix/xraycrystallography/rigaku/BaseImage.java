/*
 * Exposes a decoded image's header map, packed pixels and dimensions.
 */
package au.edu.telritix.xraycrystallography.rigaku;

import java.util.HashMap;

public interface BaseImage 
{

	public HashMap getHeader();
	
	public int[] getPixelData();
	
	public int getWidth();
	
	public int getHeight();
}
