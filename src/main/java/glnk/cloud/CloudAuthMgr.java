/*
 * Keeps a cloud authorization request repeating for one account. setAccountInfo stores the
 * credentials and queues a request. ReqSdkStAuth fetches the encrypted reply on a new thread
 * through Presenter and posts it back to stSdkAuthHandler, which decrypts and parses it. Each
 * device in a successful reply goes to GlnkClient.setStAuthDevInfo. An empty, failing or malformed
 * reply schedules another request. bIsStart gates every step, so stop halts the loop, and start
 * only permits it again without queuing a request.
 */
package glnk.cloud;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import glnk.client.GlnkClient;
import glnk.utils.Presenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CloudAuthMgr {
	public static String TAG = "CloudAuthMgr";
	private String sAccount = null;
	private String sPasswd = null;
	private String sComId = null;
	private String sEncData = null;
	private boolean bIsStart = true;
	private int m_nCloudClientType = CLOUD_CLIENT_GENERAL;
	
	public static int CLOUD_CLIENT_GENERAL = 0;
	public static int CLOUD_CLIENT_VISTO = 1;
	public static int CLOUD_CLIENT_EDNET = 2;
	public void setAccountInfo(String comid, String account, String passwd, String encdata, int cloudClientType) {
		// Proceeds on first use, when all three stored values are null, or when comid, account or
		// passwd differs from its stored value. A change in encdata alone does not count. While
		// stopped, new info is dropped rather than kept for later.
		if (((sComId == null) && (sAccount == null) && (sPasswd == null))
				|| !TextUtils.equals(sComId, comid) || (!TextUtils.equals(sAccount, account) || !TextUtils.equals(sPasswd, passwd))) {
			if (bIsStart == false) {
				return;
			}
			
			// An unknown type returns before any field changes, so the earlier account and type
			// stay in effect.
			if (cloudClientType == CLOUD_CLIENT_GENERAL || cloudClientType == CLOUD_CLIENT_VISTO ||
				cloudClientType == CLOUD_CLIENT_EDNET)
			{
				m_nCloudClientType = cloudClientType;
			} else {
				Log.e(TAG, "err type = " + cloudClientType);
				return;
			}

			sAccount = account;
			sPasswd = passwd;
			sComId = comid;
			sEncData = encdata;
			
			Message msg = new Message();
			msg.what = ST_DEV_AUTH_REQ;
			stSdkAuthHandler.sendMessage(msg);
		} else {
			Log.e(TAG, "accout info is set ,do not set again");
		}
	}
	
	/**
	 * Same as the five-argument form, but keeps the earlier client type, which is
	 * CLOUD_CLIENT_GENERAL unless set before.
	 */
	public void setAccountInfo(String comid, String account, String passwd, String encdata) {
		if (((sComId == null) && (sAccount == null) && (sPasswd == null))
				|| !TextUtils.equals(sComId, comid) || (!TextUtils.equals(sAccount, account) || !TextUtils.equals(sPasswd, passwd))) {
			if (bIsStart == false) {
				return;
			}
			

			sAccount = account;
			sPasswd = passwd;
			sComId = comid;
			sEncData = encdata;
			
			Message msg = new Message();
			msg.what = ST_DEV_AUTH_REQ;
			stSdkAuthHandler.sendMessage(msg);
		} else {
			Log.e(TAG, "accout info is set ,do not set again");
		}
	}
	
	public void start() {
		bIsStart = true;
	}
	
	public void stop() {
		bIsStart = false;
		// Clears only queued requests. A request already running on its thread still posts its
		// reply, and the handler then ignores it while bIsStart is false.
		stSdkAuthHandler.removeMessages(ST_DEV_AUTH_REQ);
	}
	
	private static final int ST_DEV_AUTH_REQ = 100;
	private static final int ST_DEV_AUTH_RESULT = 101;
	private static final int ST_AUTH_DEV_LIST = 102;
	private static final int ST_AUTH_ORG_DATA = 103;
	
	private void parseJsonData(String sSdkRespStr) {
		  // An empty reply is reported as result "", which the handler retries after 2 s rather
		  // than 20 s.
		  if (sSdkRespStr.equals("")) {
          	Message msg = new Message();
          	msg.obj = "";
          	msg.what = ST_DEV_AUTH_RESULT;
          	stSdkAuthHandler.sendMessage(msg);
          	
              return;
            }
		try {
			
			//解密
			String sDecSdkRespStr = GlnkClient.getInstance().decStAuthInfoStr(sSdkRespStr, 1);
			// A null decryption ends here with no result message, so no retry is scheduled.
			if (sDecSdkRespStr == null) {
				return;
			}
			JSONTokener jsonParser = new JSONTokener(sDecSdkRespStr);
			if (jsonParser == null) {
				return;
			}
		  
			JSONObject reply = (JSONObject) jsonParser.nextValue();
			
			//解析re返回值
			String sRet = reply.getString("re");
			// Only re equal to "1" counts as success. Each list entry becomes its own
			// ST_AUTH_DEV_LIST message, and no further request is scheduled.
			if (sRet.equals("1")) {
				JSONArray jDevList = reply.getJSONArray("list");
				for (int index = 0; index != jDevList.length(); index++) {
					Object chkObj = jDevList.get(index);

					// Each entry is reparsed from its string form, so an entry that is not an
					// object throws ClassCastException and takes the catch path.
					JSONTokener devParser = new JSONTokener(chkObj.toString());
					JSONObject dev = (JSONObject) devParser.nextValue();
					
					String	sGid = dev.getString("gid");
					String status = dev.getString("status");
					String vas = dev.getString("vas");
					
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("gid", sGid);
					bundle.putString("status", status);
					bundle.putString("vas", vas);
					msg.what = ST_AUTH_DEV_LIST;
					msg.setData(bundle);
					stSdkAuthHandler.sendMessage(msg);
				}
			} else {
				Message msg = new Message();
				msg.obj = sRet;
				msg.what = ST_DEV_AUTH_RESULT;
				stSdkAuthHandler.sendMessage(msg);
			}
		
		} catch (JSONException | ClassCastException e) {
			// A malformed reply counts as a failure code, so the request is sent again after 20 s.
			Message msg = new Message();
			msg.obj = e.toString();
			msg.what = ST_DEV_AUTH_RESULT;
			stSdkAuthHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that constructs
	 * CloudAuthMgr, and every case below runs there.
	 */
	private Handler stSdkAuthHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (bIsStart == false) {
				return;
			}
			
			switch (msg.what) {
			case ST_DEV_AUTH_REQ:
				ReqSdkStAuth();
				break;
				
			case ST_DEV_AUTH_RESULT:
				String sAuthRet = msg.obj.toString();
				if (sAuthRet.equals("")) {
					// Example: an empty reply queues the next request 2000 ms later, while re "0"
					// or an exception text queues it 20000 ms later.
					sendEmptyMessageDelayed(ST_DEV_AUTH_REQ, 2000);
				} else {
					sendEmptyMessageDelayed(ST_DEV_AUTH_REQ, 20000);
				}
				break;
				
			case ST_AUTH_DEV_LIST:
				Bundle dev = msg.getData();
				GlnkClient.getInstance().setStAuthDevInfo(dev.getString("gid"), dev.getString("status"), dev.getString("vas"));
				break;
				
			case ST_AUTH_ORG_DATA:
				String sData = msg.obj.toString();
				parseJsonData(sData);
				break;
			default:
			}
		}
	};
	
	public void ReqSdkStAuth() {
		// The network call runs off the handler thread. m_nCloudClientType and sEncData are read
		// when the thread runs, so a change made before then is the one used.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String sSdkRespStr = null;
				if (m_nCloudClientType == CLOUD_CLIENT_GENERAL) {
					sSdkRespStr = Presenter.requestSdkStAuthGen(sEncData);
				} else if (m_nCloudClientType == CLOUD_CLIENT_VISTO){
					sSdkRespStr = Presenter.requestSdkStAuthVisto(sEncData);
				} else if (m_nCloudClientType == CLOUD_CLIENT_EDNET) {
					sSdkRespStr = Presenter.requestSdkStAuthEdnet(sEncData);
				} else {
					Log.e(TAG, "ReqSdkStAuth err type = " + m_nCloudClientType);
					return;
				}
				Message msg = new Message();
			    msg.what = ST_AUTH_ORG_DATA;
			    msg.obj = sSdkRespStr;
			    stSdkAuthHandler.sendMessage(msg);
			}
		}).start();
	}
}
