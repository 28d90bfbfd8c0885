/*
 * Checked exception that carries only a message; the sfrm2bmp, sfrm2jpg and sfrm2png mains declare
 * it.
 */
package au.edu.telritix.xraycrystallography.imgproc;

/**
 * This exception class is written to handle imgproc special exceptions
 */

public class ImgprocException extends Exception {

   /**
    * Construct a ImgprocException with the specified message.
    */
   public ImgprocException( String sMessage ) {
      super( sMessage );
   }
}
