/*
 * Command-line entry that hands its first argument and "png" to ImageConvert, then runs
 * sfrm2png_run.
 */
package au.edu.telritix.xraycrystallography.imgproc;

public class sfrm2png {

    public static void main(String[] args) throws ImgprocException {

        ImageConvert icvt = new ImageConvert(args[0],ImageFormat.PNG);
        icvt.sfrm2png_run();
 
    }
}
