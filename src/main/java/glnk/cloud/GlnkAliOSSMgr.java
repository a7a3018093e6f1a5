/*
 * Requests a device's file list from native code page by page. requestFileList starts the request,
 * nextList asks for the next page, and stopFileListReq ends it. Native code answers through
 * _onFileListResp_ and _onFileListItem_, which forward to the AliOSSMgrCb given at construction.
 */
package glnk.cloud;

import java.lang.ref.WeakReference;

public class GlnkAliOSSMgr {
	static {
		System.loadLibrary("glnk");
	}

	private AliOSSMgrCb mgrCb;
	public GlnkAliOSSMgr(AliOSSMgrCb cbMgr) {
		mgrCb = cbMgr;
		native_setup(new WeakReference<GlnkAliOSSMgr>(this));
	}
	
	public int requestFileList(String comid, String gid, String fromDate, int listSize) {
		// Null comid and fromDate become empty strings before the native call; gid is passed as
		// given.
		if (comid == null) {
			comid = "";
		}

		if (fromDate == null) {
			fromDate = "";
		}
		
		return native_requestFileList(comid, gid, fromDate, listSize);
	}

	public int nextList() {
		return native_nextList();
	}
	
	public int stopFileListReq() {
		return native_stopFileListReq();
	}
	
	public void setGetPicFlag(int nFlag) {
		native_setGetPicFlag(nFlag);
	}
	
	/**
	 * Frees the native side first, then drops the callback reference.
	 */
	public void release() {
		native_release();
		mgrCb = null;
	}
	
	    private void _onFileListResp_(int result, int listSize, String msg) {
		mgrCb.onFileListResp(result, listSize, msg);
	}
	
	private void _onFileListItem_(String fileName, int fileSize) {
		mgrCb.onFileListItem(fileName, fileSize);
	}
	
	   private final native void native_setup(Object object_weak_this);
	    private final native void native_release();
	    private final native int native_requestFileList(String comid, String gid, String fromDate, int listSize);
	    private final native int native_nextList();
	    private final native int native_stopFileListReq();
	    private final native void native_setGetPicFlag(int nFlag);
	    private long mNativeContext;
}
