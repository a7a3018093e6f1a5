/*
 * Declares the static JNI bridge to the native library "yuyan" that YuYanOperate drives. Pixel
 * arrays, sizes and boxed position values go in, and getEffectiveImg returns a long handle to an
 * extracted image. That handle is passed back through the sizing, correction and table calls and
 * finally to releaseMat. No Java logic runs here beyond loading the library.
 */
package com.zenratro.yuyan;

public class ImageProc {
    static {
        // Runs once at class initialization, so the library is bound before any native method here
        // can be called; if it cannot be found, initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("yuyan");
    }

    native public static void priLong(Long a);

    native public static void getEffectiveRect(int[] src, int width, int height, int[] rst);

    native public static int getEffectiveImgSize(int[] rst, int[] rect);

    /**
     * YuYanOperate stores the returned handle, passes it back as eff_img on the next call, and
     * treats only positive values as live when releasing.
     */
    native public static long getEffectiveImg(int[] src, int w, int h, long eff_img,
                                              int[] rect, int length, int[] rect_new);

    native public static int getPartCorImgWidth(int length);

    native public static int getPartCorImgHeight(int length, float y2xRatio);

    native public static void reversePartCorrection(long eff_img, int[] rgba_dst, int py, float centreAngle, float y2xRatio);

    native public static int getPartCorImgWidth2(int length);

    native public static int getPartCorImgHeight2(int length, float y2xRatio);

    native public static void reversePartCorrection2(long eff_img, int[] rgba_dst, int px, int py, int cur_direction, float y2xRatio);

    native public static int up(Long p_ny, int step, int length, int p_cor_height, int curpos);

    native public static int down(Long p_ny, int step, int curpos);

    native public static int left(Float p_centre_angle, float step_angle, float curpos);

    native public static int right(Float p_centre_angle, float step_angle, float curpos);

    /**
     * In YuYanOperate's forward-camera cruise, a 0 result from up2, down2, left2 or right2
     * reverses the move direction.
     */
    native public static int up2(Long p_ny, int step, int length, int p_cor_height, int curpos);

    native public static int down2(Long p_ny, int step, int curpos);

    native public static int left2(Long p_nx, int step, int length, int p_cor_width, int curpos);

    native public static int right2(Long p_nx, int step, int curpos);

    native public static void createTable(long eff_img, Long p_cosTable, Long p_sinTable);

    /**
     * The boxed Long arguments are the objects YuYanOperate later unboxes into allCorrection's
     * table parameters.
     */
    native public static void createTable2(long eff_img, Long p_cosTable, Long p_sinTable);

    native public static int getAllCorWidth(int length);

    native public static int getAllCorHeight(int length);

    native public static int getAllCorWidth2(int length);

    native public static int getAllCorHeight2(int length);

    native public static void allCorrection(long eff_img, int cor_width, int cor_height, int[] rgba_dst, long p_cosTable, long p_sinTable);

    native public static void twoFishCircleRect(int[] src, int[] rst, Integer length,
                                                int srcWidth, int srcHeight, int centreX, int centreY,
                                                int xRadius, int yRadius, int srcMinHeight,
                                                float hwRatio);

    native public static void twoFishCreateTable(int[] src, int length, Long p_tableX, Long p_tableY, boolean bIsFullCor);

    native public static int get2FishWidth(int[] src_paras, int length);

    native public static int get2FishHeight(int[] src_paras, int length);

    native public static void twoFishCorrection(int[] src, int srcWidth, int srcHeight, int[] rst,
                                                long p_tableX, long p_tableY, Long p_pos, int[] src_paras,
                                                int corHeight, int nPos, boolean bIsFullCor);

    native public static void releaseMat(long eff_img);
}
