package glnk.media;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Base renderer whose defaults do nothing. Player-facing hooks return -1, meaning unsupported,
 * until a subclass overrides them.
 */
public abstract class VideoRenderer {
	public static final int RENDERER_SURFACE = 1;
	public static final int RENDERER_VIEW = 2;
	
	public interface OnVideoSizeChangedListener
	{
		public void onVideoSizeChanged(VideoRenderer renderer, int width, int height);
	}
	
	protected OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	
	int setPlayerRenderer(long playerContext){
		return -1;
	}

	public abstract void release();
	
	public int start() {
		return -1;
	}
	
	public void stop() {
	}
	
	public abstract View getView();
	
	public Bitmap getFrame() {
		return null;
	}
	
	public int getVideoWidth() {
		return 0;
	}

	public int getVideoHeight() {
		return 0;
	}

	public void clearScreen() {
	}
	
	/**
	 * GlnkPlayer.setDisplay accepts a renderer only when this returns 1, so this default makes a
	 * renderer unusable there.
	 */
	int lockRenderer() {
		return -1;
	}
	
	/**
	 * GlnkPlayer.stop calls this so the renderer can be locked again later.
	 */
	int unlockRenderer() {
		return -1;
	}

	public void drawData(byte[] data, int width, int height){
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}
	/**
	 *	set the direction of camera to surfaceview, use to correct the video display.
	 * @param[in] nDirection 		 0:normal view ,1:flipped vertically(flipV) , 2:flipped horizontally(flipH),4:flipV & flipH,default value is 0.
	 */
	public void setDirection(int nDirection){}

    /**
     *  set fish eye algorithm
     * @param[in] nAuth 	fish eye algorithm type
     */
    public void setYuyanAuth(int nAuth){}
    /**
     *  open the fish eye algorithm
     */
    public void setSupportYuyan(boolean bSupportYuyan ,int nCamDirection){}

    public void releaseYuyan(){}
    /**
     *  check the fish eye algorithm is opened.
     * @return is opened
     */
    public boolean isSupportYuyan(){return  false ;}
    /**
     *  TRUE: open the keep turn around the X axis  FALSE : cancel
     */
    public void setCruise(boolean bIsCruise){}

}
