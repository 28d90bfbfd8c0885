/*
 * Command-line entry that hands its first argument and "png" to ImageConvert, then runs
 * sfrm2png_run.
 */
package au.edu.telritix.xraycrystallography.imgproc;

import java.io.File;

public class sfrm2png {

    public static void main(String[] args) throws ImgprocException {

        File fImage = null; 

        ImageConvert icvt = new ImageConvert(args[0],"png");
        fImage = icvt.sfrm2png_run();
 
    }
}
