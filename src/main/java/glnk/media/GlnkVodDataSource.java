/*
 * Wraps a DataChannel opened on a GlnkClient as a playback data source whose streaming and audio
 * work is done in native code. The constructor picks a Looper for event delivery, creates the
 * channel and passes the value the provider returns for it to native_setup. A player then links it
 * through setPlayerDataSource, and release frees the channel and the native side. Native code
 * reports channel events through postEventFromNative, and EventHandler turns them into
 * GlnkDataSourceListener calls on the Looper's thread; IO-control callbacks reach the listener
 * directly on the calling thread.
 */
package glnk.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import glnk.client.DataChannel;
import glnk.client.DataChannelProvider;
import glnk.client.GlnkChannel;
import glnk.client.GlnkClient;

import java.util.HashMap;

public final class GlnkVodDataSource extends BaseDataSource {
	static {
		System.loadLibrary("glnk");
	}

	public static final int REC_H264 = 1;
	public static final int REC_MP4  = 2;

	/**
	 * Type selectors for the shared native talking calls: AUDIO_TRACK serves the tracking methods
	 * and AUDIO_TALK the talking methods.
	 */
	private final static  int AUDIO_TRACK = 1 ;
	private final static  int AUDIO_TALK = 2 ;

	/**
	 * Mode selectors for native_getAudioMode and native_setAudioMode: AUDIO_PLAYOUT is the speaker
	 * and AUDIO_RECORD is the microphone.
	 */
	private final static  int AUDIO_PLAYOUT = 1 ;
	private final static  int AUDIO_RECORD = 2 ;

	/**
	 * Values read and written for an audio mode; only AUDIO_MUTED counts as muted.
	 */
	private final static  int AUDIO_NORMAL = 0 ;
	private final static  int AUDIO_MUTED = 1 ;

	private final static String TAG = "GlnkVodDataSource-Java";

	private long mNativeContext = 0;

	private DataChannel channel = null;
	private GlnkChannel gchannel = null;
	private GlnkDataSourceListener channelListener ;

	/**
	 * Subclass that makes DataChannelProvider.provide reachable, so the constructor can get a long
	 * for the channel to pass to native_setup.
	 */
	private class MyDataChannelProvider extends DataChannelProvider {

		public long  provideCtx(DataChannel channel){
			return  super.provide(channel);
		}
	}

	/**
	 * Events are delivered on the creating thread's Looper if it has one, otherwise on the main
	 * Looper; with no Looper the handler is null and postEventFromNative drops every event.
	 */
	public GlnkVodDataSource(GlnkClient gClient) {
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}

		channel = new DataChannel(gClient, 608714);

		MyDataChannelProvider provider = new MyDataChannelProvider();
		native_setup(provider.provideCtx(channel));
	}

	/**
	 * Strings are converted with the platform default charset; a null gid, uname or passwd throws
	 * NullPointerException here.
	 */
	public int setMetaData(String gid, String uname, String passwd, int channelNO, int streamType, int dataType) {
		return channel.setMetaData(gid.getBytes(), uname.getBytes(), passwd.getBytes(), channelNO, streamType, dataType);
	}

	@Override
	int setPlayerDataSource(long playerContext) {
		return native_setPlayerDataSource(playerContext);
	}

	/**
	 * Returns -1, which is neither 0 nor 1, so GlnkPlayer.pause and resume reach native_pause and
	 * native_resume for this source.
	 */
	@Override
	int getStreamingType() {
		return -1;
	}

	/**
	 * No work is done here; start and stop both leave streaming to the player and the native side.
	 */
	@Override
	public int start() {
		return 0;
	}

	@Override
	public void stop() {
	}

	@Override
	boolean isSpeakerMute() {
		// Any native result other than AUDIO_MUTED, including an error code, reads as not muted.
		if (native_getAudioMode(AUDIO_PLAYOUT) == AUDIO_MUTED)
			return true;

		return false;
	}

	@Override
	int setSpeakerMute(boolean enable) {
		// true mutes the speaker and false restores it; the native result is returned unchanged.
		return native_setAudioMode(AUDIO_PLAYOUT, enable?AUDIO_MUTED:AUDIO_NORMAL);
	}

	@Override
	boolean isMicrophoneMute() {
		if (native_getAudioMode(AUDIO_RECORD) == AUDIO_MUTED)
			return true;

		return false;
	}

	@Override
	int setMicrophoneMute(boolean enable) {
		return native_setAudioMode(AUDIO_RECORD, enable?AUDIO_MUTED:AUDIO_NORMAL);
	}

	public int startRecordVideo(int type, String filePath) {
		// The native call takes the path first and the type second.
		return native_startRecording(filePath, type);
	}

	public boolean isRecordingVideo() {
		return native_isRecording(1);
	}

	public void stopRecordVideo() {
		native_stopRecording(1);
	}

	public int startTalking() {
		return native_startTalking(AUDIO_TALK);
	}

	public boolean isTalking() {
		return native_isTalking(AUDIO_TALK);
	}

	public void stopTalking() {
		native_stopTalking(AUDIO_TALK);
	}

	public int startTracking() {
		return native_startTalking(AUDIO_TRACK);
	}

	public boolean isTracking() {
		return native_isTalking(AUDIO_TRACK);
	}

	public void stopTracking() {
		native_stopTalking(AUDIO_TRACK);
	}

    public int remoteFileRequest(String fileName){
        return native_remoteFileRequest(fileName);
    }

	public HashMap<String, Object> getDeviceInfo() {
		return this.channel.getDeviceInfo() ;
	}

	/**
	 * The null check makes a second call do nothing; the channel is released before the native
	 * side.
	 */
	@Override
	public void release() {
		if (channel != null) {
			channel.release();
			native_release();
			channel = null;
		}
	}

	public GlnkChannel getGlnkChannel() {
		// Creates the GlnkChannel wrapper once and returns the same one on later calls.
		if (gchannel == null)
			gchannel = new GlnkChannel(channel);

		return gchannel;
	}

	private final native void native_setup(long dataChannel);

	private final native void native_release();

	private final native int native_setPlayerDataSource(long playerContext);

	private final native int native_start();

	private final native void native_stop();

	private native int native_startTalking(int type);

	private native boolean native_isTalking(int type);

	private native int native_stopTalking(int type);

	private native int native_getAudioMode(int mode);

	private native int native_setAudioMode(int mode, int value);

	private native int native_startRecording(String filePath, int type);

	private native boolean native_isRecording(int type);

	private native void native_stopRecording(int type);

    private native int native_remoteFileRequest(String fileName);
	/**
	 * Called from native code when an interesting dataSource channel event happens.
	 */
	private void onDataSIOCtrl(int evt, byte[] data) {
		// Runs on the thread native code calls from, not through EventHandler.
		if (channelListener != null) {
			channelListener.onIOCtrl(evt, data);
		}
	}

	private void onDataSIOCtrlByManu(byte[]data){
		if(channelListener != null){
			channelListener.onIOCtrlByManu(data);
		}
	}

	/**
	 * Registers a callback to be invoked when an interesting dataSource channel event happens.
	 */
	public void setGlnkDataSourceListener(GlnkDataSourceListener listener) {
		channelListener = listener;
	}

	/*
	 * Called from native code when an interesting event happens. This method
	 * just uses the EventHandler system to post the event back to the handler's
	 * thread. The native code passes the data source object itself.
	 */
	private static void postEventFromNative(Object obj_ref, int what, int arg1, int arg2, Object obj) {
		// Native code passes the data source itself rather than a WeakReference, so the cast is
		// direct and only null is checked.
		GlnkVodDataSource ds = (GlnkVodDataSource) obj_ref;
		if (ds == null) {
			return;
		}

		if (ds.mEventHandler != null) {
			Message m = ds.mEventHandler.obtainMessage(what, arg1, arg2, obj);
			ds.mEventHandler.sendMessage(m);
		}
	}

	private EventHandler mEventHandler = null;

	private static class EventHandler extends Handler {
		private GlnkVodDataSource mDataSource;

		public EventHandler(GlnkVodDataSource ds, Looper looper) {
			super(looper);
			mDataSource = ds;
		}

		@Override
		public void handleMessage(Message msg) {
			// Codes without a case, such as 8, are ignored with no log.
			switch (msg.what) {
			case 1: //MEDIA_CONNECTING = 1;
				if (mDataSource.channelListener != null) {
					mDataSource.channelListener.onConnecting();
				}
				break;
			case 2: //MEDIA_CONNECTED = 2;
				if (mDataSource.channelListener != null) {
					mDataSource.channelListener.onConnected(msg.arg1, (String)msg.obj, msg.arg2);
				}
				break;
			case 3: //MEDIA_DISCONNECTED = 3;
				if (mDataSource.channelListener != null) {
					mDataSource.channelListener.onDisconnected(msg.arg1);
				}
				break;
			case 4: //MEDIA_MODE_CHANGED = 4;
				if (mDataSource.channelListener != null) {
					mDataSource.channelListener.onModeChanged(msg.arg1, (String)msg.obj, msg.arg2);
				}
				break;
			case 5: //MEDIA_AUTH = 5;
				if (mDataSource.channelListener != null) {
					// A single auth event carries two results: arg1 goes to onAuthorized and arg2
					// to onPermision.
					mDataSource.channelListener.onAuthorized(msg.arg1);
					mDataSource.channelListener.onPermision(msg.arg2);

				}
				break;
			case 6: //MEDIA_DATA_RATE = 6;
				if (mDataSource.channelListener != null) {
					mDataSource.channelListener.onDataRate(msg.arg1);
				}
				break;
			case 7: //MEDIA_RECONNECTING = 7;
				if (mDataSource.channelListener != null) {
					mDataSource.channelListener.onReConnecting();
				}
				break;
                case 9: //MEDIA_TALKING = 9;
                    if (mDataSource.channelListener != null) {
                        mDataSource.channelListener.onTalkingResp(msg.arg1);
                    }
                    break;
            case 51:
                if (mDataSource.channelListener != null) {
                    // arg1 carries the version in the high 16 bits and the result code in the low 16 bits
                    // Example: arg1 0x00020005 gives version 2 and code 5. The shift is signed, so
                    // a set top bit gives a negative version.
                    int nErrCode =  msg.arg1 & 0x0000FFFF ;
                    int nVersion = msg.arg1 >> 16 ;
                    mDataSource.channelListener.onRemoteFileResp(nVersion,nErrCode, msg.arg2) ;
                }
                break ;
            // Signals that the remote file requested through remoteFileRequest has reached its
            // end.
            case 59:
                if (mDataSource.channelListener != null) {
                    mDataSource.channelListener.onRemoteFileEOF() ;
                }
                break ;
			}
		}
	}

}
