/*
 * Command-line entry that hands its first argument and "bmp" to ImageConvert, then runs
 * sfrm2bmp_run.
 */
package au.edu.telritix.xraycrystallography.imgproc;

public class sfrm2bmp {

    public static void main(String[] args) throws ImgprocException {

        ImageConvert icvt = new ImageConvert(args[0],ImageFormat.BMP);
        icvt.sfrm2bmp_run();
    }
}
