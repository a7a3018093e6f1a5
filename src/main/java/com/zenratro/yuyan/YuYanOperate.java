/*
 * Turns camera frames holding a fisheye image into a corrected view through the native calls in
 * ImageProc, with getInstance handing out one lazily created instance. init must run first: it
 * reads the frame size, locates the circle, takes the native image handle, picks partial-view
 * sizes by camera direction, builds the tables and allocates reusable pixel arrays and bitmaps.
 * Each frame then goes through imageProc, which chooses still, panorama, manual or cruise handling
 * from the two stored move axes and the cruise flag. Every path refills the same arrays and
 * bitmaps, so a returned bitmap is overwritten by the next frame.
 */
package com.zenratro.yuyan;

import android.graphics.Bitmap;
import android.util.Log;

/***
 * @brief 鱼眼图像处理操作类
 */
public class YuYanOperate {

    /**
     * Sized m_w*m_h once in init and refilled from every later frame; Bitmap.getPixels throws
     * IllegalArgumentException if a frame is smaller than the one given to init.
     */
    private int[] m_pixels;
    private int m_w, m_h;
    /**
     * m_rect and m_roi each hold four ints filled by the native calls in init and passed again to
     * every later getEffectiveImg.
     */
    private int[] m_rect;
    private int[] m_roi;
    /**
     * Returned by getEffectiveImgSize; every output size is derived from it, and it is also passed
     * as length to up, up2 and left2.
     */
    private int m_length;
    /**
     * Native image handle: 0 means none, each getEffectiveImg call receives the current value and
     * its result replaces it, and release frees only positive values.
     */
    private long m_effImg = 0;
    private int[] m_rgbaDst;
    /**
     * Size of the partial view; m_rgbaDst and m_corBitMap are allocated from it, and the two
     * values are also passed to up, up2 and left2.
     */
    private int m_corWidth, m_corHeight;
    private int[] m_rgbaDstAll;
    private int m_corWidthAll, m_corHeightAll;
    private Bitmap m_corBitMap;
    private Bitmap m_corBitMapAll;

    /**
     * Boxed values set to 0 in init, given to createTable2 and then unboxed into every
     * allCorrection call.
     */
    private  Long m_cosTable;
    private  Long m_sinTable;

    /**
     * Starts at 1; left and right receive it both as the boxed object and, unboxed, as the current
     * position, and reversePartCorrection reads it afterwards.
     */
    private Float angle;
    private float angleStep;
    /**
     * Starts at 25 (UPDOWN_SIZE); forward-camera cruise lowers it by 1 per moving frame until it
     * reaches 15, and setCruiseFlag restores 25. Manual forward moves use it on both axes.
     */
    private int step;
    /**
     * The two axes of the current move: NONE on both means a still view and ALL on both a
     * panorama; any other pair selects manual or cruise movement.
     */
    private int m_moveDirectRightOrLeft = MOVE_DIRECTION_NONE;
    private int m_moveDirectUpOrDown = MOVE_DIRECTION_NONE;
    /**
     * Starts at 3.5 and shrinks by 0.02 per left or right cruise frame on a down-facing camera
     * while above 1.85, so after about 83 frames it settles near 1.84; setCruiseAngleStep restores
     * it.
     */
    private float cruiseAngleStep;
    private int m_camDirection;
    /**
     * Position passed to the native movers and then read back for drawing; init starts _nx at
     * m_corWidth and _ny at half of my_winheight.
     */
    private Long _nx;
    private Long _ny;
    private boolean m_bIsCruise;
    private boolean bIsInit = false;


    /**
     * Created on the first getInstance call and returned on every later one.
     */
    private static YuYanOperate mInstance = null;
    private float y2xRatio;

    public static final int CAM_DIRECTION_DWON = 1; // 摄像头朝下
    public static final int CAM_DIRECTION_FORWARD = 2; // 摄像头朝前

    public static final float LEFTRIGHT_SIZE = 3.5f; //左右方向的角度步长
    public static final int UPDOWN_SIZE = 25;  //上下方向的步长
    public static final double Angle_SIZE = 1.0;   //倾角开始角度
    /**
     * setDirection compares for exact equality, so a combined value such as MOVE_DIRECTION_UP |
     * MOVE_DIRECTION_LEFT matches no branch and leaves both axes as they were.
     */
    public static final int MOVE_DIRECTION_UP = 1;
    public static final int MOVE_DIRECTION_DOWN = 16;
    public static final int MOVE_DIRECTION_LEFT = 256;
    public static final int MOVE_DIRECTION_RIGHT = 4096;
    public static final int MOVE_DIRECTION_NONE = 65536;
    public static final int MOVE_DIRECTION_ALL = 1048576;

    private final String TAG="YuYanOperate";

    private float my_winwidth;
    private float my_winheight;

    public static YuYanOperate getInstance()
    {
        if(mInstance==null)
            mInstance = new YuYanOperate();
        return mInstance;
    }

    /**
     * Only the scaled window sizes are recomputed; m_corHeight and _ny keep the values init
     * derived from the old ratio, and before init m_w and m_h are 0, so both sizes become 0.
     */
    public void  setY2xRatio(float ratio)
    {
        y2xRatio = ratio;

        my_winwidth = m_w * y2xRatio;
        my_winheight = m_h *y2xRatio;
    }


    /**
     *@brief 本类初始化函数
     */
    public void init(Bitmap bmpSrc, Bitmap.Config config,
                     int CamDirection,float ratio)
    {
        // Frees the handle of any earlier init before the fields are reassigned.
        release();

        y2xRatio = ratio;
        Log.e(TAG, "y2xRatio="+ratio);
        m_camDirection = CamDirection;

        m_w = bmpSrc.getWidth();
        m_h = bmpSrc.getHeight();

        my_winwidth = m_w * y2xRatio;
        my_winheight = m_h *y2xRatio;

        // Buffers are reallocated on each init, so a change of frame size needs a new init call.
        m_pixels = new int[m_w * m_h];
        m_rect = new int[4];
        m_roi = new int[4];

        bmpSrc.getPixels(m_pixels, 0, m_w, 0, 0, m_w, m_h);
        // 获取鱼眼矩形
        ImageProc.getEffectiveRect(m_pixels, m_w, m_h, m_rect);
        // 获取鱼眼圆形直径
        m_length = ImageProc.getEffectiveImgSize(m_rect, m_roi);
        Log.e(TAG, "init m_w = "+m_w+",m_h = "+m_h);

        m_effImg = 0;
        // 提取鱼眼圆
        m_effImg = ImageProc.getEffectiveImg(m_pixels, m_w, m_h, m_effImg,
                m_rect, m_length, m_roi);

        // Any direction other than CAM_DIRECTION_FORWARD, not only CAM_DIRECTION_DWON, takes the
        // second branch.
        if (m_camDirection == CAM_DIRECTION_FORWARD) {
            m_corWidth = ImageProc.getPartCorImgWidth(m_length);
            m_corHeight = ImageProc.getPartCorImgHeight(m_length,y2xRatio);
            // Both branches give _nx and _ny the same start; only the size functions differ.
            // Example: m_h 720 and ratio 1.5 give my_winheight 1080.0 and _ny 540, with the cast
            // truncating any fraction.
            _nx = new Long(m_corWidth);
            _ny = new Long((long) (my_winheight / 2));
        } else {
            m_corWidth = ImageProc.getPartCorImgWidth2(m_length);
            m_corHeight = ImageProc.getPartCorImgHeight2(m_length,y2xRatio);
            _nx = new Long(m_corWidth);
            _ny = new Long((long) (my_winheight / 2));
        }

        m_rgbaDst = new int[m_corWidth * m_corHeight];
        m_cosTable = new Long(0);
        m_sinTable = new Long(0);
        // The tables are built for every camera direction and are read only by the panorama path.
        ImageProc.createTable2(m_effImg,m_cosTable,m_sinTable);

        m_corBitMap = Bitmap.createBitmap(m_corWidth, m_corHeight, config);

        // Panorama buffers always use the second size functions, whatever the camera direction.
        m_corWidthAll = ImageProc.getAllCorWidth2(m_length);
        m_corHeightAll = ImageProc.getAllCorHeight2(m_length);
        m_rgbaDstAll = new int[m_corWidthAll * m_corHeightAll];
        m_corBitMapAll = Bitmap.createBitmap(m_corWidthAll, m_corHeightAll, config);

        angle = new Float(1);
        angleStep = LEFTRIGHT_SIZE;
        cruiseAngleStep = LEFTRIGHT_SIZE;
        step = UPDOWN_SIZE;
        m_bIsCruise = false;
        Log.e(TAG, "yuyan init");
        // Set last; imageProc and the move and cruise methods skip their work until then.
        bIsInit = true;
    }
    /***
     * @brief 重置巡航角度步长
     */
    public void setCruiseAngleStep(){
        cruiseAngleStep = LEFTRIGHT_SIZE;
    }

    /***
     * @brief 获取当前图像处理后的图像大小
     * @return 当前图像处理后的图像大小
     */
    public int getCoreHeigth(){
        return m_corHeight;
    }

    /***
     * @brief 获取当前图像处理后的图像大小
     * @return 当前图像处理后的图像大小
     */
    public int getCoreWidth(){
        return m_corWidth;
    }

    /***
     * @brief 获取当前全景图像处理后的图像大小
     * @return 当前全景图像处理后的图像大小
     */
    public int getCoreHeigthAll(){
        return m_corHeightAll;
    }

    /***
     * @brief 获取当前全景图像处理后的图像大小
     * @return 当前全景图像处理后的图像大小
     */
    public int getCoreWidthAll(){
        return m_corWidthAll;
    }

    /***
     * @brief  判断图片处理类是否初始化
     * @return true:初始化完后
     * false: 未初始化
     */
    public boolean isInit()
    {
        return bIsInit;
    }
    /***
     * @brief  图片处理结束后释放函数
     */
    public void release()
    {

        if(m_effImg>0)
        {
            ImageProc.releaseMat(m_effImg);
            m_effImg = 0;
            Log.e(TAG,"yuyan release");
        }
    }

    /***
     * @brief  设置是否为巡航(非手动控制)标志位
     */
    public void setCruiseFlag(boolean flag)
    {
        // Also resets step to 25, undoing the forward-cruise shrink; cruiseAngleStep is reset only
        // by setCruiseAngleStep.
        m_bIsCruise = flag;

        step = UPDOWN_SIZE;
    }

    /***
     * @brief   获取左右方向
     * @return 当前左右移动方向
     */
    public int getDirection(){
        return m_moveDirectRightOrLeft;
    }

    /***
     * @brief   设置当前图片处理的方向
     */
    public void setDirection(int direction){

        // Every recognised value sets both axes, so a vertical move clears the horizontal one and
        // the other way round; at most one axis moves per frame.
        if (direction == MOVE_DIRECTION_ALL)
        {
            m_moveDirectRightOrLeft = MOVE_DIRECTION_ALL;
            m_moveDirectUpOrDown = MOVE_DIRECTION_ALL;
        }
        else if (direction == MOVE_DIRECTION_NONE)
        {
            m_moveDirectRightOrLeft = MOVE_DIRECTION_NONE;
            m_moveDirectUpOrDown = MOVE_DIRECTION_NONE;
        }
        else if ( direction == MOVE_DIRECTION_LEFT )
        {
            m_moveDirectRightOrLeft = MOVE_DIRECTION_LEFT;
            m_moveDirectUpOrDown = MOVE_DIRECTION_NONE;
        }
        else if (direction == MOVE_DIRECTION_RIGHT )
        {
            m_moveDirectRightOrLeft = MOVE_DIRECTION_RIGHT;
            m_moveDirectUpOrDown = MOVE_DIRECTION_NONE;
        }
        else if (direction == MOVE_DIRECTION_UP )
        {
            m_moveDirectUpOrDown = MOVE_DIRECTION_UP;
            m_moveDirectRightOrLeft = MOVE_DIRECTION_NONE;
        }
        else if (direction == MOVE_DIRECTION_DOWN )
        {
            m_moveDirectUpOrDown = MOVE_DIRECTION_DOWN;
            m_moveDirectRightOrLeft = MOVE_DIRECTION_NONE;
        }

    }

    /***
     * @brief   按方向处理图片函数
     * @param bmpSrc 原始待处理图片
     * @return 图片处理后返回
     */
    public Bitmap imageProc(Bitmap bmpSrc)
    {
        if(!bIsInit)
        {
            Log.e(TAG, "is not init return ");

            return bmpSrc;
        }

        // Still is tested before panorama; a mixed pair such as up/down NONE with left/right LEFT
        // falls through to the movement dispatch.
        if(m_moveDirectUpOrDown==MOVE_DIRECTION_NONE&&m_moveDirectRightOrLeft==MOVE_DIRECTION_NONE)
        {
            return imagProcStop(bmpSrc);
        }
        if(m_moveDirectUpOrDown==MOVE_DIRECTION_ALL&&m_moveDirectRightOrLeft==MOVE_DIRECTION_ALL)
        {
            return imgProc_allCorrection(bmpSrc);
        }
        else {
            if (m_camDirection == CAM_DIRECTION_FORWARD) {
                if (m_bIsCruise)
                    return cruiseCamForward(bmpSrc);
                else
                    return  imagProc_CamForwardMov(bmpSrc);
            } else if (m_camDirection == CAM_DIRECTION_DWON) {
                if (m_bIsCruise)
                    return cruiseCamDown(bmpSrc);
                else
                    return imagProc_CamDownMov(bmpSrc);
            }
        }
        // Reached only when m_camDirection is neither constant; the last partial bitmap is
        // returned without reading bmpSrc.
        return m_corBitMap;
    }

    /***
     * @brief   全景处理图片函数
     * @param bmpSrc 原始待处理图片
     * @return 图片处理后返回
     */

    public Bitmap imagPorcStopAll(Bitmap bmpSrc)
    {
        // Same work as imgProc_allCorrection but with no init check.
        bmpSrc.getPixels(m_pixels, 0, m_w, 0, 0, m_w, m_h);// 获取像素
        m_effImg = ImageProc.getEffectiveImg(m_pixels, m_w, m_h,
                m_effImg, m_rect, m_length, m_roi);
        ImageProc.allCorrection(m_effImg, m_corWidthAll, m_corHeightAll,
                m_rgbaDstAll, m_cosTable, m_sinTable);

        m_corBitMapAll.setPixels(m_rgbaDstAll, 0, m_corWidthAll, 0, 0,
                m_corWidthAll, m_corHeightAll);
        return m_corBitMapAll;
    }

    /***
     * @brief   停止状态图片处理函数
     * @param bmpSrc 原始待处理图片
     * @return 图片处理后返回
     */
    public Bitmap imagProcStop(Bitmap bmpSrc)
    {
        bmpSrc.getPixels(m_pixels, 0, m_w, 0, 0, m_w, m_h);// 获取像素
        m_effImg = ImageProc.getEffectiveImg(m_pixels, m_w, m_h,
                m_effImg, m_rect, m_length, m_roi);
        // A down-facing camera draws from angle and _ny; any other direction passes _nx, _ny and a
        // fixed direction value of 1.
        if (m_camDirection == CAM_DIRECTION_DWON) {
            ImageProc.reversePartCorrection(m_effImg, m_rgbaDst,
                    _ny.intValue(), angle,y2xRatio);
        } else {
            ImageProc.reversePartCorrection2(m_effImg, m_rgbaDst,
                    _nx.intValue(), _ny.intValue(), 1,y2xRatio);
        }
        m_corBitMap.setPixels(m_rgbaDst, 0, m_corWidth, 0, 0, m_corWidth,
                m_corHeight);
        return m_corBitMap;
    }

    /***
     *@brief   默认预处理函数：读取像素并提取鱼眼圆
     */
    public void preProc(Bitmap bmpSrc){
        // Runs first in each move and cruise frame so the drawing calls get the handle extracted
        // from the current frame.
        bmpSrc.getPixels(m_pixels, 0, m_w, 0, 0, m_w, m_h);
        m_effImg = ImageProc.getEffectiveImg(m_pixels, m_w, m_h,
                m_effImg, m_rect, m_length, m_roi);
    }
    /***
     *@brief   摄像头朝下时的局部校正，结果写入 m_corBitMap
     */
    public void reverseBitmap(){
        // Draws from angle and _ny as left by any move call, into the one shared bitmap.
        ImageProc.reversePartCorrection(m_effImg, m_rgbaDst,
                _ny.intValue(), angle,y2xRatio);

        m_corBitMap.setPixels(m_rgbaDst, 0, m_corWidth, 0, 0, m_corWidth,
                m_corHeight);
    }
    /***
     * @param directionTmp 方向
     *@brief   摄像头朝前时的局部校正，结果写入 m_corBitMap
     */
    public void reverseBitmap2(int directionTmp){
        // directionTmp is 0 after a vertical move or no move, and 1 after a horizontal move.
        ImageProc.reversePartCorrection2(m_effImg, m_rgbaDst,
                _nx.intValue(), _ny.intValue(), directionTmp,y2xRatio);
        m_corBitMap.setPixels(m_rgbaDst, 0, m_corWidth, 0, 0, m_corWidth,
                m_corHeight);
    }

    /***
     *@brief   手动控制摄像头朝下状态图像处理函数
     * @param bmpSrc 待处理图片
     * @return 处理后的图片
     *
     */
    public Bitmap imagProc_CamDownMov(Bitmap bmpSrc)
    {
        if(!bIsInit)
            return bmpSrc;
        int ret = 0;
        preProc(bmpSrc);

        // Vertical is tested before horizontal; setDirection leaves only one of them active.
        if(m_moveDirectUpOrDown == YuYanOperate.MOVE_DIRECTION_UP)
        {
            Log.e(TAG, "MOVE_DIRECTION_UP");
            ret = ImageProc.up(_ny, step, m_length, m_corHeight,
                    _ny.intValue());
        }
        else if(m_moveDirectUpOrDown == YuYanOperate.MOVE_DIRECTION_DOWN)
        {
            Log.e(TAG, "MOVE_DIRECTION_DOWN");
            ret = ImageProc.down(_ny, step, _ny.intValue());
        }
        else if(m_moveDirectRightOrLeft == YuYanOperate.MOVE_DIRECTION_LEFT)
        {
            Log.e(TAG, "MOVE_DIRECTION_LEFT angle = "+ angle+",angleStep = "+angleStep);

            // Manual moves use angleStep, which init sets to 3.5 and nothing later changes.
            ret = ImageProc.left(angle,angleStep, angle);
        }
        else if(m_moveDirectRightOrLeft == YuYanOperate.MOVE_DIRECTION_RIGHT)
        {
            Log.e(TAG, "MOVE_DIRECTION_RIGHT angle = "+ angle+",angleStep = "+angleStep);
            ret = ImageProc.right(angle,angleStep, angle);
        }

        reverseBitmap();
        return m_corBitMap;
    }


    /***
     *@brief   手动控制摄像头朝前状态图像处理函数
     * @param bmpSrc 待处理图片
     * @return 调整方向后的图片
     */
    public Bitmap imagProc_CamForwardMov( Bitmap bmpSrc)
    {
        if(!bIsInit)
            return bmpSrc;
        int ret = 0;
        int directionTmp = 0;
        preProc(bmpSrc);
        if(m_moveDirectUpOrDown == YuYanOperate.MOVE_DIRECTION_UP)
        {
            ret = ImageProc.up2(_ny, step, m_length, m_corHeight,
                    _ny.intValue());
            directionTmp = 0;
        }
        else if(m_moveDirectUpOrDown == YuYanOperate.MOVE_DIRECTION_DOWN)
        {
            ret = ImageProc.down2(_ny, step, _ny.intValue());
            directionTmp = 0;
        }
        else if(m_moveDirectRightOrLeft == YuYanOperate.MOVE_DIRECTION_LEFT)
        {
            // Horizontal moves use the same step as vertical ones, 25 unless cruise lowered it.
            ret = ImageProc.left2(_nx, step, m_length, m_corWidth,
                    _nx.intValue());
            directionTmp = 1;

        }
        else if(m_moveDirectRightOrLeft == YuYanOperate.MOVE_DIRECTION_RIGHT)
        {
            Log.e(TAG, "imagProc_CamMov2 MOVE_DIRECTION_RIGHT");

            ret = ImageProc.right2(_nx, step, _nx.intValue());
            directionTmp = 1;
        }

        reverseBitmap2(directionTmp);
        return m_corBitMap;
    }

    /**
     *@brief   摄像头朝下时的巡航移动，左右移动时角度步长逐步减小
     */
    public void imagProc_CamCruise(Bitmap bmpSrc)
    {
        // Neither reads bmpSrc nor draws; cruiseCamDown extracts the frame before this call and
        // renders after it.
        if(!bIsInit)
            return ;
        int ret = 0;
        if(m_moveDirectUpOrDown == YuYanOperate.MOVE_DIRECTION_UP)
        {
            ret = ImageProc.up(_ny, step, m_length, m_corHeight,
                    _ny.intValue());
        }
        else if(m_moveDirectUpOrDown == YuYanOperate.MOVE_DIRECTION_DOWN)
        {
            ret = ImageProc.down(_ny, step, _ny.intValue());
        }
        else if(m_moveDirectRightOrLeft == YuYanOperate.MOVE_DIRECTION_LEFT)
        {

            ret = ImageProc.left(angle, cruiseAngleStep, angle);

            // Example: 3.5, 3.48, 3.46 and so on; once at or below 1.85 the step stops shrinking.
            if (cruiseAngleStep > 1.85)
                cruiseAngleStep -= 0.02;
        }
        else if(m_moveDirectRightOrLeft == YuYanOperate.MOVE_DIRECTION_RIGHT)
        {

            ret = ImageProc.right(angle, cruiseAngleStep, angle);
            if (cruiseAngleStep > 1.85)
                cruiseAngleStep -= 0.02;
        }
    }

    /***
     *@brief   摄像头朝下时的巡航图像处理
     * @param bmpSrc 原始待处理图片
     * @return 图片处理后返回
     */
    public  Bitmap cruiseCamDown( Bitmap bmpSrc)
    {
        if(!bIsInit)
            return bmpSrc;
        Log.e(TAG,"cruiseCamDown");
        preProc(bmpSrc);

        imagProc_CamCruise(bmpSrc);

        reverseBitmap();
        return m_corBitMap;
    }

    /***
     *@brief   摄像头朝前时的巡航移动，碰到边界时反向
     * @return  校正方向（0:上下，1:左右），未初始化时返回-1
     */
    public int imagProc_CamCruise2(Bitmap bmpSrc)
    {
        // Returns -1 only before init; otherwise 0 for a vertical move or no move, and 1 for a
        // horizontal move.
        if(!bIsInit)
            return -1;
        int ret = 0;
        int directionTmp = 0;
        if(m_moveDirectUpOrDown == YuYanOperate.MOVE_DIRECTION_UP)
        {
            ret = ImageProc.up2(_ny, step, m_length, m_corHeight,
                    _ny.intValue());
            if (ret == 0) // 碰到图像边界
                m_moveDirectUpOrDown = MOVE_DIRECTION_DOWN;

            // step is shared by both axes: starting at 25 it reaches 15 after ten moving frames
            // and then stays there.
            if (step > 15)
                step -= 1;
            directionTmp = 0;
        }
        else if(m_moveDirectUpOrDown == YuYanOperate.MOVE_DIRECTION_DOWN)
        {
            ret = ImageProc.down2(_ny, step, _ny.intValue());
            if (ret == 0) // 碰到图像边界
                m_moveDirectUpOrDown = MOVE_DIRECTION_UP;

            if (step > 15)
                step -= 1;
            directionTmp = 0;
        }
        else if(m_moveDirectRightOrLeft == YuYanOperate.MOVE_DIRECTION_LEFT)
        {
            ret = ImageProc.left2(_nx, step, m_length, m_corWidth,
                    _nx.intValue());
            // A 0 result flips the direction, so the next frame moves back the other way.
            if (ret == 0)
                m_moveDirectRightOrLeft = MOVE_DIRECTION_RIGHT;
            directionTmp = 1;

            if (step > 15)
                step -= 1;
        }
        else if(m_moveDirectRightOrLeft == YuYanOperate.MOVE_DIRECTION_RIGHT)
        {
            ret = ImageProc.right2(_nx, step, _nx.intValue());
            if (ret == 0)
                m_moveDirectRightOrLeft = MOVE_DIRECTION_LEFT;
            directionTmp = 1;

            if (step > 15)
                step -= 1;
        }
        return directionTmp;
    }

    /***
     *@brief   摄像头朝前时的巡航图像处理
     * @param bmpSrc 原始待处理图片
     * @return 图片处理后返回
     */
    public Bitmap cruiseCamForward(Bitmap bmpSrc)
    {
        if(!bIsInit)
            return bmpSrc;
        preProc(bmpSrc);
        int directionTmp = imagProc_CamCruise2(bmpSrc);
        if (directionTmp >=0){
            reverseBitmap2(directionTmp);
            return m_corBitMap;
        }
        return bmpSrc;
    }

    /***
     *@brief   全景图像处理函数
     * @param bmpSrc 原始待处理图片
     * @return 图片处理后返回
     */
    public Bitmap imgProc_allCorrection(Bitmap bmpSrc)
    {
        // Draws the whole corrected panorama, independent of _nx, _ny and angle, using the tables
        // built in init.
        if (!isInit())
            return bmpSrc;
        bmpSrc.getPixels(m_pixels, 0, m_w, 0, 0, m_w, m_h);// 获取像素
        m_effImg = ImageProc.getEffectiveImg(m_pixels, m_w, m_h,
                m_effImg, m_rect, m_length, m_roi);
        ImageProc.allCorrection(m_effImg, m_corWidthAll, m_corHeightAll,
                m_rgbaDstAll, m_cosTable, m_sinTable);

        m_corBitMapAll.setPixels(m_rgbaDstAll, 0, m_corWidthAll, 0, 0,
                m_corWidthAll, m_corHeightAll);
        return m_corBitMapAll;
    }
}
