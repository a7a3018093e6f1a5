/*
 * Extends the channel listener with the callbacks GlnkDataSource needs for talk responses, IO
 * control, JSON data, remote and local file playback, and video progress and frame rates.
 */
package glnk.media;

import glnk.client.GlnkDataChannelListener;

public interface GlnkDataSourceListener extends GlnkDataChannelListener {
    void onTalkingResp(int result);
	void onIOCtrl(int dev_id, byte[] data);
	void onIOCtrlByManu(byte[] data);
	/**
	 * version and result come from the two 16-bit halves of the event's arg1; filetype is arg2 as
	 * given.
	 */
	void onRemoteFileResp(int version, int result, int filetype);
	void onRemoteFileEOF();

    @Override
    void onEndOfFileCtrl(int result);
    void onLocalFileOpenResp(int result, int rate);
    void onLocalFilePlayingStamp(int timestamp);
    void onLocalFileEOF();
    void onOpenVideoProcess(int dwProcess);
    void onVideoFrameRate(int dwRate);
    void onAppVideoFrameRate(int dwRate);

    void onJsonDataRsp(byte[] data);
}
