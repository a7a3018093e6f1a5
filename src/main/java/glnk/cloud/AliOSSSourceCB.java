package glnk.cloud;

/**
 * Every callback is a no-op by default, so subclasses override only the events they use.
 */
public class AliOSSSourceCB {
	public void onDataRate(int bps) {
		return;
	}

	public void onAVStreamFormat(byte[] data) {
		return;
	}

	/**
	 * 音频数据
	 * @param data - 音频数据
	 * @param ts - 数据时间戳
	 */
	public void onAudioData(byte[] data, int ts) {
		return;
	}

	/**
	 * 视频数据
	 * @param videoData
	 * @param frameno 视频帧计数
	 * @param rts	视频数据时间戳
	 * @param isIframe
	 */
	public void onVideoData(byte[] videoData, int frameno, int rts, int isIframe) {
		return;
	}

	/**
	 * oss或则file type media source 回调函数
	 * @param filelen
	 */
	public void onFileLength(int filelen) {
		return;
	}

	public void onFileData(byte[] data) {
		return;
	}

	public void onEnds(int result) {
		return;
	}
}
