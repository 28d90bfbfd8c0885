/*
 * Command-line entry that hands its first argument and "jpg" to ImageConvert, then runs
 * sfrm2jpg_run.
 */
package au.edu.telritix.xraycrystallography.imgproc;

public class sfrm2jpg {

    public static void main(String[] args) throws ImgprocException {

        ImageConvert icvt = new ImageConvert(args[0],ImageFormat.JPG);
        icvt.sfrm2jpg_run();
 
    }
}
