/*
 * Command-line entry that hands its first argument and "bmp" to ImageConvert, then runs
 * sfrm2bmp_run.
 */
package au.edu.telritix.xraycrystallography.imgproc;

import java.io.File;

public class sfrm2bmp {

    public static void main(String[] args) throws ImgprocException {

        File fOutput = null;
        ImageConvert icvt = new ImageConvert(args[0],"bmp");
        fOutput = icvt.sfrm2bmp_run();
    }
}
