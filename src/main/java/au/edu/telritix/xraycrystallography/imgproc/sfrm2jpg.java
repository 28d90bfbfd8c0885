/*
 * Command-line entry that hands its first argument and "jpg" to ImageConvert, then runs
 * sfrm2jpg_run.
 */
package au.edu.telritix.xraycrystallography.imgproc;

import java.io.File;

public class sfrm2jpg {

    public static void main(String[] args) throws ImgprocException {

        File fOutput = null;
        ImageConvert icvt = new ImageConvert(args[0],"jpg");
        fOutput = icvt.sfrm2jpg_run();
 
    }
}
