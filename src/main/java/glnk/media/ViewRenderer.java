/*
 * Turns frames from the native player into bitmaps: drawData repacks and mirrors the bytes,
 * optionally passes the bitmap through YuYanOperate, and show posts it to the ImageView on the
 * main looper. start and stop only open and close that path. setPlayerRenderer and release attach
 * and detach the native side through the stored player context.
 */
package glnk.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.zenratro.yuyan.YuYanOperate;

/**
 * The RENDERER_VIEW renderer: the native player hands it decoded frames through drawData, and it
 * shows them in an ImageView on the main looper.
 */
public class ViewRenderer extends VideoRenderer {
	static {
		System.loadLibrary("glnk");
	}

	private final ImageView mView;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Guarded by this object's lock: after one lockRenderer, later calls get -1 until
	 * unlockRenderer clears it.
	 */
	private boolean mLocked = false;
	private volatile boolean mStarted = false;
	private long mPlayerContext = 0;
	private volatile Bitmap mFrame = null;
	private volatile int mWidth = 0;
	private volatile int mHeight = 0;
	private volatile int mDirection = 0;
	private volatile int mYuyanAuth = 0;
	private volatile boolean mSupportYuyan = false;
	private volatile int mCamDirection = YuYanOperate.CAM_DIRECTION_DWON;
	/**
	 * Size YuYanOperate was last set up for; 0 by 0 makes the next processed frame set it up
	 * again.
	 */
	private volatile int mYuyanWidth = 0;
	private volatile int mYuyanHeight = 0;

	public ViewRenderer(Context context) {
		mView = new ImageView(context);
	}

	@Override
	public View getView() {
		return mView;
	}

	@Override
	synchronized int lockRenderer() {
		if (mLocked) {
			return -1;
		}
		mLocked = true;
		return 1;
	}

	@Override
	synchronized int unlockRenderer() {
		mLocked = false;
		return 0;
	}

	@Override
	int setPlayerRenderer(long playerContext) {
		// Kept so release detaches from the same player.
		mPlayerContext = playerContext;
		return native_setPlayerRenderer(playerContext);
	}

	@Override
	public void release() {
		native_removePlayerRenderer(mPlayerContext);
		mPlayerContext = 0;
	}

	@Override
	public int start() {
		mStarted = true;
		return 0;
	}

	@Override
	public void stop() {
		mStarted = false;
	}

	@Override
	public Bitmap getFrame() {
		return mFrame;
	}

	@Override
	public int getVideoWidth() {
		return mWidth;
	}

	@Override
	public int getVideoHeight() {
		return mHeight;
	}

	@Override
	public void clearScreen() {
		// Posted to the same queue as frame updates, so frames already queued are shown before the
		// view is emptied.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mView.setImageBitmap(null);
			}
		});
	}

	@Override
	public void setDirection(int nDirection) {
		mDirection = nDirection;
	}

	/**
	 * Called by the native player with 4 bytes a pixel, R first.
	 */
	@Override
	public void drawData(byte[] data, int width, int height) {
		// Frames arriving before start or after stop are dropped.
		if (!mStarted) {
			return;
		}
		// 1 mirrors top to bottom, 2 left to right, 4 both; any other value leaves the frame as
		// is.
		boolean flipV = mDirection == 1 || mDirection == 4;
		boolean flipH = mDirection == 2 || mDirection == 4;
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// data needs at least 4·width·height bytes. Bytes R, G, B, A become one ARGB int,
				// so 0x10, 0x20, 0x30, 0xFF give 0xFF102030; with flipH and width 4, source x 0
				// lands at x 3.
				int i = 4 * (y * width + x);
				int dx = flipH ? width - 1 - x : x;
				int dy = flipV ? height - 1 - y : y;
				pixels[dy * width + dx] = (data[i + 3] & 0xff) << 24 | (data[i] & 0xff) << 16
						| (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff);
			}
		}
		Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		frame.setPixels(pixels, 0, width, 0, 0, width, height);
		if (mSupportYuyan && mYuyanAuth != 0) {
			YuYanOperate yuyan = YuYanOperate.getInstance();
			// Set up again only when the frame size changes, so a steady stream initializes once.
			if (width != mYuyanWidth || height != mYuyanHeight) {
				yuyan.init(frame, Bitmap.Config.ARGB_8888, mCamDirection, 1);
				mYuyanWidth = width;
				mYuyanHeight = height;
			}
			frame = yuyan.imageProc(frame);
		}
		show(frame);
	}

	private void show(final Bitmap frame) {
		// Taken before the size fields are overwritten, so the listener fires when the size
		// differs from the last shown frame, including the first nonempty one.
		final boolean sizeChanged = frame.getWidth() != mWidth || frame.getHeight() != mHeight;
		mFrame = frame;
		mWidth = frame.getWidth();
		mHeight = frame.getHeight();
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (sizeChanged && mOnVideoSizeChangedListener != null) {
					mOnVideoSizeChangedListener.onVideoSizeChanged(ViewRenderer.this, frame.getWidth(), frame.getHeight());
				}
				mView.setImageBitmap(frame);
			}
		});
	}

	@Override
	public void setYuyanAuth(int nAuth) {
		mYuyanAuth = nAuth;
	}

	@Override
	public void setSupportYuyan(boolean bSupportYuyan, int nCamDirection) {
		mSupportYuyan = bSupportYuyan;
		mCamDirection = nCamDirection;
	}

	@Override
	public boolean isSupportYuyan() {
		return mSupportYuyan;
	}

	@Override
	public void setCruise(boolean bIsCruise) {
		YuYanOperate.getInstance().setCruiseFlag(bIsCruise);
	}

	@Override
	public void releaseYuyan() {
		YuYanOperate.getInstance().release();
		// Zeroed so the next processed frame sets YuYanOperate up again.
		mYuyanWidth = 0;
		mYuyanHeight = 0;
	}

	private native int native_setPlayerRenderer(long playerContext);

	private native void native_removePlayerRenderer(long playerContext);
}
