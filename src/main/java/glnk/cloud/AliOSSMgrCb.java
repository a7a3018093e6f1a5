package glnk.cloud;

/**
 * Default no-op callbacks; subclasses override only what they need.
 */
public class AliOSSMgrCb {
	/**
	 * 请求文件列表接口
	 * @param result
	 * @param listSize 列表项总数
	 * @param msg
	 */
	public void onFileListResp(int result, int listSize, String msg) {
		return;
	}
	public void onFileListItem(String fileName, int fileSize) {
		return;
	}
}
