package glnk.media;

/**
 * A source that GlnkPlayer plays. Only setPlayerDataSource, start, stop and release must be
 * written; every other call has a default for sources that don't support it.
 */
public abstract class BaseDataSource {

	/**
	 * Stays -1 until setTrackType is called.
	 */
	protected int nTrackType = -1;

	/**
	 * Package-private and abstract, so every concrete source must live in glnk.media.
	 */
	abstract int setPlayerDataSource(long playerContext);

	public abstract int start();

	public abstract void stop();

	public abstract void release();

	/**
	 * -1 is neither 0 nor 1, so GlnkPlayer allows pause and resume.
	 */
	int getStreamingType() {
		return -1;
	}

	boolean isSpeakerMute() {
		return false;
	}

	/**
	 * -1 reports the call as unsupported; the mute state is not kept.
	 */
	int setSpeakerMute(boolean mute) {
		return -1;
	}

	boolean isMicrophoneMute() {
		return false;
	}

	int setMicrophoneMute(boolean mute) {
		return -1;
	}

	void seekTo(int sec) {
	}

	/**
	 * -1 means there is no known duration, which is what sources without seeking report.
	 */
	int getDuration() {
		return -1;
	}

	public void setPlayer(GlnkPlayer player) {
	}

	public int setTalkFlag(boolean enable) {
		return -1;
	}

	public int setTrackFlag(boolean enable) {
		return -1;
	}

	public boolean getTalkFlag() {
		return false;
	}

	public boolean getTrackFlag() {
		return false;
	}

	public int startStream(int channelNO, int streamType, int netType) {
		return -1;
	}

	public int stopStream() {
		return -1;
	}

	public int speed(int remote, int speed) {
		return -1;
	}

	public void setTrackType(int nTrackType) {
		this.nTrackType = nTrackType;
	}
}
