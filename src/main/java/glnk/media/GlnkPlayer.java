package glnk.media;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import glnk.client.RecPlayCtrl;

import java.lang.ref.WeakReference;

/**
 * Java side of a native player. The native context is held in mNativeContext, and events come back
 * through postEventFromNative onto mEventHandler. One renderer and one data source are attached at
 * a time, and release() frees all three.
 */
public class GlnkPlayer {
	static {
		System.loadLibrary("glnk");
	}

	private final static String TAG = "GlnkPlayer-Java";

	private VideoRenderer mRenderer = null;
	private boolean mRendererLocked = false;
	private BaseDataSource mSource = null;

	public static final int PLAYER_TYPE_REAL = 0;
	public static final int PLAYER_TYPE_PLAY_BACK = 1;

    private int nFishEyeAuth = 0 ;

	/**
	 * Default constructor.
	 * <p>
	 * When done with the player, you should call {@link #release()} to free the resources.
	 * </p>
	 */
	public GlnkPlayer() {
		// Events are delivered on the creating thread's looper if it has one, otherwise on the
		// main looper. If neither exists, native events are dropped silently.
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}

		// Only a weak reference goes to native code, so the native side does not keep this player
		// reachable and finalize() can still run.
		native_setup(new WeakReference<GlnkPlayer>(this));
	}

	/**
	 * A second call is ignored while a renderer is attached. The renderer must grant its lock
	 * (lockRenderer returns 1), so a renderer already claimed elsewhere is rejected with an
	 * exception.
	 */
	public void setDisplay(VideoRenderer renderer) {
		if (mRenderer != null) {
			return;
		}
		if (renderer.lockRenderer() != 1) {
			throw new RuntimeException("Use a using Renderer.");
		}
		mRenderer = renderer;
		mRendererLocked = true;
		mRenderer.setPlayerRenderer(mNativeContext);
		// Re-applies the fish-eye setting stored by setYuyanAuth, so a value set before the
		// renderer was attached is not lost.
		mRenderer.setYuyanAuth(this.nFishEyeAuth);
	}

	public VideoRenderer getDisplay() {
		return mRenderer;
	}

	/**
	 * Any previous source is released before the new one is wired in. A track type set earlier is
	 * pushed to the new source, and -1 means none was set.
	 */
	public void setDataSource(BaseDataSource source) {
		if (mSource != null) {
			// stop data source
			mSource.release();
			mSource = null;
		}

		mSource = source;
		mSource.setPlayerDataSource(mNativeContext);
		mSource.setPlayer(this);
		if(nTrackType !=-1){
			mSource.setTrackType(nTrackType);
		}
	}

	public BaseDataSource getDataSource() {
		return mSource;
	}

	private int nTrackType = -1;

	/**
	 * Stored even when no source is attached, so setDataSource can apply it later.
	 */
	public void setTrackType(int nTrackType) {
		this.nTrackType = nTrackType;
		if (mSource != null) {
			mSource.setTrackType(nTrackType);
		}
	}

	/**
	 * Returns -3 when no data source is attached; otherwise the source's own result is passed
	 * through.
	 */
	public int startStream(int nChannelNo, int nStreamType, int nDataType) {
		if (mSource == null) {
			return -3;
		}
		return mSource.startStream(nChannelNo, nStreamType, nDataType);
	}

	public int stopStream() {
		if (mSource == null) {
			return -3;
		}
		return mSource.stopStream();
	}

	/**
	 * Prepares the player for playback.
	 */
	public native void prepare();

	/**
	 * Starts or resumes playback.
	 *
	 * @throws IllegalStateException if it is called in an invalid state
	 */
	public void start() throws IllegalStateException {
		// The renderer is started before native playback, so frames have a consumer from the
		// start. Its lock, released by stop(), is taken again first, as setDisplay takes it.
		if (mRenderer != null) {
			if (!mRendererLocked && mRenderer.lockRenderer() != 1)
				throw new IllegalStateException("Use a using Renderer.");
			mRendererLocked = true;
			mRenderer.start();
		}
		_start();
	}

	private native void _start() throws IllegalStateException;

	/**
	 * Stops the source, then the renderer, then native playback. The renderer lock is also
	 * released here, so another player's setDisplay can lock the same renderer; start() locks it
	 * again.
	 */
	public void stop() throws IllegalStateException {
		if (mSource != null)
			mSource.stop();
		if (mRenderer != null) {
			mRenderer.stop();
			mRenderer.unlockRenderer();
			mRendererLocked = false;
		}
		_stop();
	}

	private native void _stop() throws IllegalStateException;

	public Bitmap getFrame() {
		if (mRenderer != null)
			return mRenderer.getFrame();
		return null;
	}

	public int getVideoWidth() {
		if (mRenderer != null)
			return mRenderer.getVideoWidth();
		return 0;
	}

	public int getVideoHeight() {
		if (mRenderer != null)
			return mRenderer.getVideoHeight();
		return 0;
	}
	
	/**
	 * Checks whether the player is playing.
	 *
	 * @return true if currently playing, false otherwise
	 */
	public native boolean isPlaying();

	/**
	 * Seeks to specified time position.
	 *
	 * @param msec the offset in milliseconds from the start to seek to
	 */
	public void seekTo(int msec) {
		if (mSource != null) {
			mSource.seekTo(msec);
		}
	}
	
	/**
	 * Reports 0 while no data source is attached, even if native playback is active.
	 */
	public int getCurrentPosition() {
		if (mSource == null)
			return 0;
		return native_getCurrentPosition();
	}

	public int getDuration() {
		if (mSource != null)
			return mSource.getDuration();
		return -1;
	}

	public boolean isSpeakerMute() {
		if (mSource != null)
			return mSource.isSpeakerMute();

		return false;
	}

	public int setSpeakerMute(boolean enable) {
		if (mSource != null)
			return mSource.setSpeakerMute(enable);

		// The no-source result here is 6, unlike the -1 returned by the sibling setters.
		return 6;
	}

	public boolean isMicrophoneMute() {
		if (mSource != null)
			return mSource.isMicrophoneMute();

		return false;
	}

	public int setMicrophoneMute(boolean enable) {
		if (mSource != null)
			return mSource.setMicrophoneMute(enable);

		return -1;
	}

	public int setTalkFlag(boolean enable) {
		if (mSource != null)
			return mSource.setTalkFlag(enable);
		return -1;
	}
	
	public int setTrackFlag(boolean enable) {
		if (mSource != null)
			return mSource.setTrackFlag(enable);
		return -1;
	}

	/**
     * Pauses playback. Not available for streaming types 0 and 1.
     */
    public int pause() {
    	if (mSource == null) 
    		return -1;
    	// Streaming types 0 and 1 cannot pause, so -1 is returned before native code is reached.
    	// The same gate applies in resume().
    	if (mSource.getStreamingType() == 0 ||
			mSource.getStreamingType() == 1)
    		return -1;
    	
    	return native_pause();
    }
    
    /**
     * Resumes paused playback. Not available for streaming types 0 and 1.
     */
    public int resume() {
    	if (mSource == null) 
    		return -1;
    	if (mSource.getStreamingType() == 0 ||
			mSource.getStreamingType() == 1)
    		return -1;
    	
    	return native_resume();
    }
    
    public int speed(int value) {
    	if (mSource == null) 
    		return -1;
    	
    	// The first argument is always 1 here; only the value comes from the caller.
    	return mSource.speed(1, value);
    }


	/**
	 * Releases the native player, the data source and the renderer.
	 */
	public void release() {
		_release();
		if (mSource != null) {
			mSource.release();
			mSource = null;
		}

		if (mRenderer != null) {
			mRenderer.release();
			mRenderer = null;
		}
	}

	/**
	 * Sets the file path natively and then goes through start(), so an attached renderer is
	 * started as well.
	 */
	public void LocalFilePlay(String filepath){
		this.native_setLocalFilePath(filepath);
		this.start();
	}

	public int LocalFileStop(){
		stop();
		return 0;
	}

	public void LocalFileSeekto(int timestamp) {
		this.native_seekTo(timestamp);
	}

	@Override
	protected void finalize() {
		release();
	}

	/**
	 * Set player type: REAL|PLAY_BACK
	 * @param nPlayerType
	 */
	public void setPlayerType(int nPlayerType){
		native_setPlayerType(nPlayerType);
	}
	
	private static final int     MEDIA_NOP                   = 0; // interface test message
	private static final int     MEDIA_PREPARED              = 1;
	private static final int     MEDIA_PLAYBACK_COMPLETE     = 2;
	private static final int     MEDIA_BUFFERING_UPDATE      = 3;
	private static final int     MEDIA_SEEK_COMPLETE         = 4;
	private static final int     MEDIA_SET_VIDEO_SIZE        = 5;
	private static final int     MEDIA_ERROR                 = 100;
	private static final int     MEDIA_INFO                  = 200;
	
	private native final void native_setLocalFilePath(String filePath);
	private native void _reset();
	private native void _release();

	/**
	 * set control cmd for some cmd of device control
	 * @param[in] ctrlCmd				cmd type of player control
	 * @param[in] nValue				step value of every cmd
	 * @see RecPlayCtrl
	 */
	public void setCtrlToJni(RecPlayCtrl ctrlCmd, int nValue){
		// Maps a control to a signed step: Plus with 2 or 4 gives 2 or 4, and Minus with 2 or 4
		// gives -2 or -4. Any other value or command sends 1.
		int nJniValue = 1;

		if(ctrlCmd == RecPlayCtrl.Play_Ctrl_Plus){
			switch (nValue){
				case 2:
				case 4:
					nJniValue = nValue ;
					break;
				default:
					break;
			}
		}else if(ctrlCmd == RecPlayCtrl.Play_Ctrl_Minus){
			switch (nValue){
				case 2:
				case 4:
					nJniValue = nValue * -1 ;
					break;
				default:
					break;
			}
		}

		this.native_setCtrlToJni(nJniValue);
	}

	/**
	 * set control value
	 * @param[in] nJniValue				value of player control
	 */
	private final native void native_setCtrlToJni(int nJniValue);
	private final native void native_setup(Object mediaplayer_this);
	private final native void native_finalize();

	private final native void native_seekTo(int msec);
	private final native int  native_getCurrentPosition();
	private final native int  native_getDuration();

	private final native int native_pause();
	private final native int native_resume();

	private final native void native_setPlayerType(int PlayerType);

    /**
     * set yuyan auth
     * @param[in] nAuth		yuyan type
     */
    public void setYuyanAuth(int nAuth){
        // Stored so that a renderer attached later by setDisplay receives the same value.
        if (mRenderer != null) {
            mRenderer.setYuyanAuth(nAuth);
        }
        this.nFishEyeAuth = nAuth;
    }

	private class EventHandler extends Handler {
		private GlnkPlayer mMediaPlayer;

		public EventHandler(GlnkPlayer mp, Looper looper) {
			super(looper);
			mMediaPlayer = mp;
		}

		@Override
		public void handleMessage(Message msg) {
			// A zero native context means the player is gone, so queued events are discarded.
			if (mMediaPlayer.mNativeContext == 0) {
				Log.w(TAG, "mediaplayer went away with unhandled events");
				return;
			}
			switch (msg.what) {
			case MEDIA_NOP: // interface test message - ignore
				break;
			case MEDIA_PREPARED:
				break;
			case MEDIA_PLAYBACK_COMPLETE:
				break;
			case MEDIA_BUFFERING_UPDATE:
				break;
			case MEDIA_SEEK_COMPLETE:
				break;
			case MEDIA_SET_VIDEO_SIZE:
				break;

			case MEDIA_ERROR:
				break;

			case MEDIA_INFO:
				break;

			default:
				Log.e(TAG, "Unknown message type " + msg.what);
			}
		}
	}

	/*
	 * Called from native code when an interesting event happens. This method
	 * just uses the EventHandler system to post the event back to the handler's
	 * thread. We use a weak reference to the original player object so
	 * that the native code is safe from the object disappearing from underneath
	 * it. (This is the cookie passed to native_setup().)
	 */
	private static void postEventFromNative(Object obj_ref, int what, int arg1, int arg2, Object obj) {
		// The weak reference may already be cleared once the player has been collected; the event
		// is then dropped.
		GlnkPlayer mp = (GlnkPlayer) ((WeakReference) obj_ref).get();
		if (mp == null) {
			return;
		}

		if (mp.mEventHandler != null) {
			Message m = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
			mp.mEventHandler.sendMessage(m);
		}
	}

	private EventHandler mEventHandler;
	private long mNativeContext; 
}
