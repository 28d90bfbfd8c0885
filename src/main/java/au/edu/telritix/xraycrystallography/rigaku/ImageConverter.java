/*
 * Turns a BaseImage's packed 0xRRGGBB pixel ints into a BufferedImage when constructed, can
 * rescale it, then writes it as PNG or JPEG through ImageIO. The bufferedImage field is the shared
 * state: setImageSize replaces it, and each writer encodes whatever it currently holds, so
 * resizing must come before writing.
 */
package au.edu.telritix.xraycrystallography.rigaku;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class ImageConverter 
{

	private BufferedImage bufferedImage;
	private BaseImage image;
	
	
	/**
	 * @param image
	 */
	public ImageConverter(BaseImage image)
	{
		this.image = image;
		createBufferedImage(image.getPixelData(), image.getWidth(), image.getHeight());
	}
	
	
	/**
	 * @param pixels
	 * @param width
	 * @param height
	 */
	private void createBufferedImage(int[] pixels, int width, int height)
	{
		// The buffer wraps the pixel array itself, so it must hold at least width*height ints in
		// row-major order.
		DataBuffer dbuf = new DataBufferInt(pixels,pixels.length);
		int[] bitMasks = new int[]{0xff0000,0xff00,0xff}; 
		// Scanline stride equals width, so pixel (x, y) is at index y*width + x; for width 3, (1,
		// 2) is index 7.
		WritableRaster raster = Raster.createPackedRaster(dbuf,width,height,width,bitMasks,null);
	    
	    // Only 24 bits are used and there is no alpha mask, so the top byte of each int is
	    // ignored.
	    DirectColorModel colorModel = new DirectColorModel(24,0xff0000,0xff00,0xff); 
	    bufferedImage = new BufferedImage(colorModel,raster,false,null);
	}
	

	/**
	 * @param width
	 * @param height
	 */
	public void setImageSize(int width, int height)
	{
		AffineTransform tx = new AffineTransform();
		// Factors are taken against the source size, e.g. 3000 wide to 750 gives 0.25, so they
		// match the request only on the unscaled image.
		double scaleX = (double)width / image.getWidth();
		double scaleY = (double)height / image.getHeight();
		tx.scale(scaleX, scaleY);
		// Nearest neighbour copies pixels without blending colours.
		AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		// A null destination makes filter create a new image.
		bufferedImage = op.filter(bufferedImage, null);
	}
	
	
	/**
	 * @param file
	 * @throws IOException
	 */
	public void writePNGToFile(File file) throws IOException
	{
		ImageIO.write(bufferedImage, "png", file);
	}
	
	
	/**
	 * @param file
	 * @throws IOException
	 */
	public void writeJPGToFile(File file) throws IOException
	{
		ImageIO.write(bufferedImage, "jpg", file);
	}
	
	
	public void writeJPGToOutputStream(OutputStream out) throws IOException
	{
		ImageIO.write(bufferedImage, "jpg", out);
	}

	
	
	
    /**
     * @param args
     */
    public static void main(String[] args) 
    {
		// The input path plus ".osc" is read and the same path plus ".png" is written.
		String imageFileBase = "images/guv_sah_pnmt091106_c20001";
		System.out.print("Find files .... ");
		String imageFileName = imageFileBase + ".osc";
		File fileOutput = new File(imageFileBase + ".png");
		System.out.println("Files initialied.");
		
		try (BufferedInputStream fileInput = new BufferedInputStream(new FileInputStream(new File(imageFileName))))
		{
			new ImageConverter(new ImageRigaku(fileInput)).writePNGToFile(fileOutput);
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		System.out.println("end of conversion");
    }
}
