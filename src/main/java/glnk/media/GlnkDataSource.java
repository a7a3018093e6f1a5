/*
 * Wraps a device data channel for the glnk native media layer. A constructor either creates its
 * own channel or adopts a supplied one, and gives native_setup a native context for it. Later
 * calls send playback, audio, recording and remote-file requests to native methods or to that
 * channel. The stream type saved by setMetaData decides, through updatePlayType, whether an
 * attached GlnkPlayer runs in real-time or playback mode. postEventFromNative has no Java caller
 * and is reached from native code; it queues events on a Handler bound at construction, and the
 * handler and three native callbacks pass them to the registered GlnkDataSourceListener.
 */
package glnk.media;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import glnk.client.DataChannel;
import glnk.client.DataChannelProvider;
import glnk.client.GlnkChannel;
import glnk.client.GlnkClient;
import glnk.client.RecPlayCtrl;

import java.util.HashMap;

public final class GlnkDataSource extends BaseDataSource {
    static {
        // Loads the glnk library when the class is first initialized, before any native_ method is
        // bound; if the library is missing, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("glnk");
    }

    public static final int REC_H264 = 1;
    public static final int REC_MP4 = 2;
    public static final int REC_Original = 3;
    public static final int REC_MP4_2 = 4;

    /**
     * Direction codes passed as audio_flow_direct: the tracking methods use AUDIO_TRACK and the
     * talking methods use AUDIO_TALK.
     */
    private final static int AUDIO_TRACK = 1;
    private final static int AUDIO_TALK = 2;

    /**
     * The speaker and microphone mute methods select their path with AUDIO_PLAYOUT and
     * AUDIO_RECORD, and use AUDIO_NORMAL and AUDIO_MUTED as the mode values.
     */
    private final static int AUDIO_PLAYOUT = 1;
    private final static int AUDIO_RECORD = 2;

    private final static int AUDIO_NORMAL = 0;
    private final static int AUDIO_MUTED = 1;

    /**
     * Mode values for the talk and track flags, sent through the same native audio-mode calls as
     * muting.
     */
    private static final int TALK_TRACK_DISABLE     = 0;
    private static final int TALK_TRACK_ENABLE      = 1;

    private static final String TAG = "GlnkDataSource-Java";

    /**
     * getCamera reads this back; Java code only zeroes it, in the first constructor.
     */
    private long mNativeContext;

    /**
     * Channel created and owned by the first constructor. It is null when the source is built
     * around a supplied channel, and release sets it back to null.
     */
    private DataChannel channel;
    /**
     * Supplied channel from the second constructor. startStream and stopStream prefer it over
     * channel, and release does not release it.
     */
    private DataChannel longChannel;
    /**
     * Built lazily and cached by getGlnkChannel.
     */
    private GlnkChannel gchannel;

    private GlnkPlayer player;

    /**
     * Last stream type given to a setMetaData call, 0 until then; it drives updatePlayType and
     * getStreamingType.
     */
    private int streamType;

    public GlnkDataSource(GlnkClient client) {
        mNativeContext = 0;
        channel = null;
        longChannel = null;
        gchannel = null;
        player = null;
        streamType = 0;

        // Events are delivered on the constructing thread's looper if it has one, otherwise on the
        // main looper; with neither, postEventFromNative drops them.
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        channel = new DataChannel(client, 608714);
        MyDataChannelProvider provider = new MyDataChannelProvider();
        // The provider turns the channel into a native context value, which native_setup binds to
        // this source.
        native_setup(provider.provideCtx(channel));
    }

    public GlnkDataSource(GlnkClient client, DataChannel dc) {
        streamType = 0;
        // A null channel returns before the handler or native setup, leaving every channel field
        // null: setMetaData then returns -4, the stream calls return -3 and getGlnkChannel returns
        // null.
        if(dc == null) return;

        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        longChannel = dc;
        MyDataChannelProvider provider = new MyDataChannelProvider();
        native_setup(provider.provideCtx(longChannel));
    }

    /**
     * Calls DataChannelProvider.provide so the constructors can get the native context for a
     * channel.
     */
    private class MyDataChannelProvider extends DataChannelProvider {
        public long provideCtx(DataChannel channel) {
            return super.provide(channel);
        }
    }

    /**
     * Saves streamType and applies it to any attached player, sends the phone model to native
     * code, then configures the owned channel. Null strings become empty and all strings are
     * encoded with the platform default charset. Returns -4 without an owned channel, otherwise
     * the channel's result.
     */
    public int setMetaData(String id, String developerID, String passwd, int videoChannelNO, int streamType, int netType) {
        if (channel == null)
            return -4;

        this.streamType = streamType;

        if (id == null)
            id = "";
        if (developerID == null)
            developerID = "";
        if (passwd == null)
            passwd = "";

        updatePlayType();
        native_setPhoneModel(android.os.Build.MODEL);

        return channel.setMetaData(id.getBytes(), developerID.getBytes(), passwd.getBytes(), videoChannelNO, streamType, netType);
    }

    /**
     * Same as above, except passwd goes to the channel unchanged, including when it is null.
     */
    public int setMetaData(String id, String developerID, byte[] passwd, int videoChannelNO, int streamType, int netType) {
        if (channel == null)
            return -4;

        this.streamType = streamType;

        if (id == null)
            id = "";
        if (developerID == null)
            developerID = "";

        updatePlayType();
        native_setPhoneModel(android.os.Build.MODEL);

        return channel.setMetaData(id.getBytes(), developerID.getBytes(), passwd, videoChannelNO, streamType, netType);
    }

    /**
     * Address-based variant; ip and port are passed through as given, while a null developerID or
     * passwd becomes empty.
     */
    public int setMetaData2(String ip, int port, String developerID, String passwd, int videoChannelNO, int streamType, int netType) {
        if (channel == null)
            return -4;

        this.streamType = streamType;

        if (developerID == null)
            developerID = "";
        if (passwd == null)
            passwd = "";

        updatePlayType();
        native_setPhoneModel(android.os.Build.MODEL);

        return channel.setMetaData2(ip, port, developerID.getBytes(), passwd.getBytes(), videoChannelNO, streamType, netType);
    }


    /**
     * Does nothing until a player is set; handler event 68 also reaches this.
     */
    public void setYuyanAuth(int nAuth){
        if (player != null)
            player.setYuyanAuth(nAuth);
    }

    /**
     * The byte arrays are passed through as given, with no null replacement.
     */
    public int setMetaData2(String ip, int port, byte[] username, byte[] password, int videoChannelNO, int streamType, int netType) {
        if (channel == null)
            return -4;

        this.streamType = streamType;

        updatePlayType();
        native_setPhoneModel(android.os.Build.MODEL);

        return channel.setMetaData2(ip, port, username, password, videoChannelNO, streamType, netType);
    }

    @Override
    int setPlayerDataSource(long nativeSource) {
        return native_setPlayerDataSource(nativeSource);
    }

    @Override
    int getStreamingType() {
        return streamType;
    }

    @Override
    public void setPlayer(GlnkPlayer player) {
        this.player = player;
        // Both this call and the one in setMetaData run updatePlayType, so the mode is right
        // whichever of the two is called first.
        updatePlayType();
    }

    /**
     * Stream type 2 selects PLAYER_TYPE_PLAY_BACK; types 0 and 1 select PLAYER_TYPE_REAL; any
     * other type leaves the player as it is. Nothing happens until a player is set.
     */
    private void updatePlayType() {
        if (streamType == 2 && player != null) {
            player.setPlayerType(GlnkPlayer.PLAYER_TYPE_PLAY_BACK);
        } else if ((streamType == 1 || streamType == 0) && player != null) {
            player.setPlayerType(GlnkPlayer.PLAYER_TYPE_REAL);
        }
    }

    /**
     * Ignored without a player; speed also uses this.
     */
    public void setCtrlToJni(RecPlayCtrl ctrl, int value) {
        if (player != null) {
            player.setCtrlToJni(ctrl, value);
        }
    }
    @Override
    boolean isSpeakerMute() {
        if (native_getAudioMode(AUDIO_PLAYOUT) == AUDIO_NORMAL) {
            return true;
        }
        return false;
    }

    @Override
    int setSpeakerMute(boolean mute) {
        return native_setAudioMode(AUDIO_PLAYOUT, (mute)?(AUDIO_NORMAL):(AUDIO_MUTED));
    }

    @Override
    boolean isMicrophoneMute() {
        if (native_getAudioMode(AUDIO_RECORD) == AUDIO_NORMAL) {
            return true;
        }
        return false;
    }

    @Override
    int setMicrophoneMute(boolean mute) {
        return native_setAudioMode(AUDIO_RECORD, (mute)?(AUDIO_NORMAL):(AUDIO_MUTED));
    }

    public int startRecordVideo(int type, String path) {
        return native_startRecording(path, type);
    }

    public boolean isRecordingVideo() {
        return native_isRecording(1);
    }

    public void stopRecordVideo() {
        native_stopRecording(1);
    }

    /**
     * Talking and tracking share the native start, query and stop calls and differ only in the
     * direction code, AUDIO_TALK versus AUDIO_TRACK.
     */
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

    @Override
    public int setTalkFlag(boolean enable) {
        // Uses the native audio-mode setter with the talk or track direction, and
        // TALK_TRACK_ENABLE or TALK_TRACK_DISABLE as the mode.
        return native_setAudioMode(AUDIO_TALK, (enable)?(TALK_TRACK_ENABLE):(TALK_TRACK_DISABLE));
    }

    @Override
    public int setTrackFlag(boolean enable) {
        return native_setAudioMode(AUDIO_TRACK, (enable)?(TALK_TRACK_ENABLE):(TALK_TRACK_DISABLE));
    }

    @Override
    public boolean getTalkFlag() {
        // Any mode other than TALK_TRACK_ENABLE reads as false, including 0 or any other native
        // value.
        if (native_getAudioMode(AUDIO_TALK) == TALK_TRACK_ENABLE) {
            return true;
        }
        return false;
    }

    @Override
    public boolean getTrackFlag() {
        if (native_getAudioMode(AUDIO_TRACK) == TALK_TRACK_ENABLE) {
            return true;
        }
        return false;
    }
    public int remoteFileRequest(String startTime) {
        return native_remoteFileRequest(startTime);
    }

    /**
     * The date and time fields go to native code as given, with no range check here.
     */
    public int remoteFileRequest2(int nYear, int nMonth, int nDay, int nHour, int mMin, int nSec) {
        return native_remoteFileRequest2(nYear, nMonth, nDay, nHour, mMin, nSec);
    }

    public int getDevRecVersion() {
        return native_getDevRecVersion();
    }

    public void setSysnEnable(boolean enable) {
        if(enable) {
            native_setSynchroSwitch(1);
        } else {
            native_setSynchroSwitch(0);
        }
    }
    public boolean isSysnEnable() {
        int result = native_getSynchroSwitch();

        // Only a native result of exactly 1 counts as enabled; 0 or any other value gives false.
        return (result == 1) ? true : false;
    }

    public HashMap<String, Object> getDeviceInfo() {
        // Unlike startStream, this prefers the owned channel; it returns null if neither channel
        // exists.
        if (channel == null && longChannel == null)
            return null;

        if (channel != null) {
            return channel.getDeviceInfo();
        } else {
            return longChannel.getDeviceInfo();
        }
    }

    @Override
    public int startStream(int channelNO, int streamType, int netType) {
        // Returns -3 when neither channel exists, for example after release of a source built with
        // its own channel.
        if (channel == null && longChannel == null)
            return -3;

        // The supplied channel takes precedence whenever it is set.
        if (longChannel != null) {
            return longChannel.startStream(channelNO, streamType, netType);
        } else if (channel != null) {
            return channel.startStream(channelNO, streamType, netType);
        } else {
            return -3;
        }
    }

    @Override
    public int stopStream() {
        if (channel == null && longChannel == null)
            return -3;

        if (longChannel != null) {
            return longChannel.stopStream();
        } else if (channel != null) {
            return channel.stopStream();
        } else {
            return -3;
        }
    }

    @Override
    void seekTo(int sec) {
        native_seekTo(sec);
    }

    @Override
    int getDuration() {
        return native_getDuration();
    }

    @Override
    public int speed(int remote, int speed) {
        // A negative speed goes to the player as Play_Ctrl_Minus with its magnitude, and any other
        // value as Play_Ctrl_Plus. So -2 gives Minus 2, 4 gives Plus 4 and 0 gives Plus 0.
        // native_speed still receives the signed value, even when no player is set.
        if (speed < 0)
            setCtrlToJni(RecPlayCtrl.Play_Ctrl_Minus, speed * -1);
        else
            setCtrlToJni(RecPlayCtrl.Play_Ctrl_Plus, speed);
        Log.e("java setCtrlToJni", "value = " + speed);
        return native_speed(remote, speed);
    }


    public void setTalkVolue(double dVol)
    {
        native_setTalkVolue(dVol);
    }

    public void setTrackVole(double dVol)
    {
        native_setTrackVolue(dVol);
    }

    @Override
    public void setTrackType(int nTrackType)
    {
        // Stores the type in the base class first, then passes it to native code.
        super.setTrackType(nTrackType);
        Log.e(TAG, "native_setTrackType = " + nTrackType);
        native_setTrackType(nTrackType);
    }

    public GlnkChannel getGlnkChannel() {
        // The channel object is created once: from the owned channel, or else the supplied one,
        // and it is linked back to this source. Later calls return the same cached object; the
        // method returns null only while nothing is cached and neither channel exists.
        if (gchannel == null) {
            if (channel != null) {
                gchannel = new GlnkChannel(channel);
            } else if (longChannel != null) {
                gchannel = new GlnkChannel(longChannel);
            } else {
                return null;
            }

            gchannel.setGlnkSource(this);
        }
        return gchannel;
    }

    @Override
    public int start() {
        return 0;
    }

    @Override
    public void stop() {
    }

    public long getCamera() {
        return mNativeContext;
    }

    @Override
    public void release() {
        if (channel != null) {
            channel.release();
            channel = null;
        }

        native_release();
    }

    /**
     * Only the owned channel takes the flag; a source built around a passed-in channel, or one
     * already released, ignores the call.
     */
    public void setLongConnFlag(int nLongConn) {
        if (channel != null)
            channel.setLongConnFlag(nLongConn);
    }

    private final native void native_setup(long dc);
    private final native void native_release();
    private final native int native_setPlayerDataSource(long player);
    private final native int native_start();
    private final native void native_stop();
    private final native int native_startTalking(int audio_flow_direct);
    private final native boolean native_isTalking(int audio_flow_direct);
    private final native int native_stopTalking(int audio_flow_direct);
    private final native int native_getAudioMode(int audio_flow_direct);
    private final native int native_setAudioMode(int audio_flow_direct, int mode);
    private final native int native_startRecording(String path, int type);
    private final native boolean native_isRecording(int audio_flow_direct);
    private final native void native_stopRecording(int audio_flow_direct);
    private final native int native_remoteFileRequest(String startTime);
    private final native int native_remoteFileRequest2(int nYear, int nMonth, int nDay, int nHour, int nMin, int nSec);
    private final native int native_getDevRecVersion();
    private final native int native_seekTo(int sec);
    private final native int native_getDuration();
    private final native int native_speed(int remote, int speed);
    private final native void native_setPlayBackVersion(int version);
    private final native void native_setPhoneModel(String model);
    private final native void native_setSynchroSwitch(int synchro);
    private final native int native_getSynchroSwitch();
    private final native void native_setTalkVolue(double dVol);
    private final native void native_setTrackVolue(double dVol);
    private final native void native_setTrackType(int nTrackType);
    /**
     * These callbacks have no Java caller and are reached from native code. Each one runs on the
     * calling thread, not the handler, and passes its bytes on only if a listener is set.
     */
    private void onDataSIOCtrl(int dev_id, byte[] buffer)
    {
        if(channelListener != null)
        {
            channelListener.onIOCtrl(dev_id, buffer);
        }
    }
    private void onCallBackJson(byte[] buffer)
    {
        if(channelListener != null)
        {
            channelListener.onJsonDataRsp(buffer);
        }
    }
    private void onDataSIOCtrlByManu(byte[] buffer)
    {
        if(channelListener != null)
        {
            channelListener.onIOCtrlByManu(buffer);
        }
    }
    private GlnkDataSourceListener channelListener;
    /**
     * Replaces any earlier listener; null stops forwarding from both the callbacks and the
     * handler.
     */
    public void setGlnkDataSourceListener(GlnkDataSourceListener listener)
    {
        channelListener = listener;
    }
    /**
     * The first argument must be a GlnkDataSource or null; anything else throws
     * ClassCastException. Events are queued rather than run, so listeners fire later on the
     * handler's looper thread with what, arg1, arg2 and obj unchanged.
     */
    private static void postEventFromNative(Object datachannel_ref,
            int what, int arg1, int arg2, Object obj) {

        GlnkDataSource dataSource = (GlnkDataSource)datachannel_ref;

        if (dataSource != null && dataSource.mEventHandler != null) {
            Message m = dataSource.mEventHandler.obtainMessage(
                    what, arg1, arg2, obj);
            dataSource.mEventHandler.sendMessage(m);
        }
    }
    private EventHandler mEventHandler;

    /**
     * The listener is read when each message is handled, not when it is posted, so a listener set
     * in between still receives the event.
     */
    private static class EventHandler extends Handler {

        private GlnkDataSource mDataSource;

        public EventHandler(GlnkDataSource dc, Looper looper) {
            super(looper);
            mDataSource = dc;
        }

        @Override
        public void handleMessage(Message msg) {
            // Each event code maps to one listener action; code 60 and any code not listed are
            // dropped.
            switch(msg.what) {
            case 1:
            {
                if (mDataSource.channelListener != null) {
                    mDataSource.channelListener.onConnecting();
                }
            }
            break;

            case 2:
            {
                if (mDataSource.channelListener != null) {
                    // obj must be a String or null, otherwise the cast throws on the handler
                    // thread.
                    mDataSource.channelListener.onConnected(msg.arg1, (String)msg.obj, msg.arg2);
                }
            }
            break;

            case 3:
            {
                if (mDataSource.channelListener != null) {
                    mDataSource.channelListener.onDisconnected(msg.arg1);
                }
            }
            break;

            case 4:
            {
                if (mDataSource.channelListener != null) {
                    mDataSource.channelListener.onModeChanged(msg.arg1, (String)msg.obj, msg.arg2);
                }
            }
            break;

            case 5:
            {
                // One event carries two results: arg1 goes to onAuthorized, then arg2 to
                // onPermision.
                if (mDataSource.channelListener != null) {
                    mDataSource.channelListener.onAuthorized(msg.arg1);
                    mDataSource.channelListener.onPermision(msg.arg2);
                }
            }
            break;
            case 6:
            {
                if (mDataSource.channelListener != null) {
                    mDataSource.channelListener.onDataRate(msg.arg1);
                }
            }
            break;
            case 7:
            {
                if (mDataSource.channelListener != null) {
                    mDataSource.channelListener.onReConnecting();
                }
            }
            break;

            case 9:
            {
                if (mDataSource.channelListener != null) {
                    mDataSource.channelListener.onTalkingResp(msg.arg1);
                }
            }
            break;

            case 51:
            {
                if (mDataSource.channelListener != null) {
                    // arg1 packs the version in the high 16 bits and the result in the low 16 bits
                    int version = (msg.arg1 >> 16);
                    // For arg1 = 0x00020005 this gives version 2 and result 5; the arithmetic
                    // shift turns a set top bit into a negative version.
                    int result = msg.arg1 & 0xffff;
                    mDataSource.channelListener.onRemoteFileResp(version, result, msg.arg2);
                }
            }
            break;

            case 54:
            {
                if (mDataSource.channelListener != null) {
                    mDataSource.channelListener.onEndOfFileCtrl(msg.arg1);
                }
            }
            break;

            case 59:
            {
                if (mDataSource.channelListener != null) {
                    mDataSource.channelListener.onRemoteFileEOF();
                }
            }
            break;

            case 60:
            {
            }
            break;

            case 61:
            {
                if (mDataSource.channelListener != null) {
                    mDataSource.channelListener.onLocalFileOpenResp(msg.arg1, msg.arg2);
                }
            }
            break;

            case 62:
            {
                if (mDataSource.channelListener != null) {
                    mDataSource.channelListener.onLocalFilePlayingStamp(msg.arg1);
                }
            }
            break;

            case 63:
            {
                if (mDataSource.channelListener != null) {
                    mDataSource.channelListener.onLocalFileEOF();
                }
            }
            break;

            case 68:
            {
                // Unlike the other cases this needs no listener: it passes arg1 as the
                // authorization value to the attached player, if there is one.
                if (mDataSource != null) {
                    mDataSource.setYuyanAuth(msg.arg1);
               }
            }
            break;
            case 69:
            {
                if (mDataSource.channelListener != null) {
                    mDataSource.channelListener.onOpenVideoProcess(msg.arg1);
                }
            }
            break;
            case 70:
            {
                if (mDataSource.channelListener != null) {
                    mDataSource.channelListener.onVideoFrameRate(msg.arg1);
                }
            }
            break;
            case 71:
            {
                if (mDataSource.channelListener != null) {
                    mDataSource.channelListener.onAppVideoFrameRate(msg.arg1);
                }
            }
            break;
            default:
                break;
            }
        }
    }

}
