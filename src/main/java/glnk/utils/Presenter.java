/*
 * Sends a caller-built request body by HTTP POST to one of five fixed service endpoints and
 * returns the response text. Each request method is a thin wrapper over the shared HTTP helper and
 * differs from the others only in the endpoint it targets. A null or empty reply becomes an empty
 * string, so the methods never return null. The integer constants form three sets of result codes,
 * for registration, password change and device-list calls. In each set -1 marks a network error
 * and 1 success.
 */
package glnk.utils;

import android.text.TextUtils;

public class Presenter {
	private final static String st_auth_reg_url = "https://v3.service.example/v3_sto_devreg.php";
	private final static String st_auth_pwd_change_url = "https://v3.service.example/v3_sto_upedit.php";
	private final static String st_auth_sdk_url_genal = "https://v3.service.example/v3_sto_devlist.php";
	private final static String st_auth_sdk_url_visto = "https://region-a.service.example/v3_sto_devlist.php";
	private final static String st_auth_sdk_url_ednet = "https://region-b.service.example/v3_sto_devlist.php";
	
	/**
	 * Registration codes: -1 is a network error, 1 is success, and 2 to 8 name the other outcomes.
	 */
	public final static int ST_AUTH_REG_ERR_NETWORD = -1;
	public final static int ST_AUTH_REG_ERR_SUCCESS = 1;
	public final static int ST_AUTH_REG_ERR_FAIL = 2;
	public final static int ST_AUTH_REG_ERR_PARAM =  3;
	public final static int ST_AUTH_REG_ERR_COMID =  4;
	public final static int ST_AUTH_REG_ERR_COMFLICT =  5;
	public final static int ST_AUTH_REG_ERR_REOPEN =  6;
	public final static int ST_AUTH_REG_ERR_VAS =  7;
	public final static int ST_AUTH_REG_ERR_MODE = 8;
	
	/**
	 * Password-change codes share -1 to 4 with the other two sets, and 5 and 6 have meanings of
	 * their own.
	 */
	public final static int ST_AUTH_PWD_ERR_NETWORD = -1;
	public final static int ST_AUTH_PWD_ERR_SUCCESS = 1;
	public final static int ST_AUTH_PWD_ERR_FAIL = 2;
	public final static int ST_AUTH_PWD_ERR_PARAM =  3;
	public final static int ST_AUTH_PWD_ERR_COMID =  4;
	public final static int ST_AUTH_PWD_ERR_USERNAME =  5;
	public final static int ST_AUTH_PWD_ERR_OLD_PWD =  6;

	/**
	 * Device-list codes reuse the shared -1 to 4 and add 5 to 7.
	 */
	public final static int ST_AUTH_SDK_ERR_NETWORD = -1;
	public final static int ST_AUTH_SDK_ERR_SUCCESS = 1;
	public final static int ST_AUTH_SDK_ERR_FAIL = 2;
	public final static int ST_AUTH_SDK_ERR_PARAM =  3;
	public final static int ST_AUTH_SDK_ERR_COMID =  4;
	public final static int ST_AUTH_SDK_ERR_USERNAME =  5;
	public final static int ST_AUTH_SDK_ERR_PWD =  6;
	public final static int ST_AUTH_SDK_ERR_NOST_DEV =  7;
	
	public static String requestStAuthReg(String argument) {
		String result = HttpUtil.getInstance().post(st_auth_reg_url, argument);
		// TextUtils.isEmpty is true for both null and zero length, so a failed or empty post comes
		// back as an empty string rather than null.
		if (TextUtils.isEmpty(result)) {
			result = "";
		}
		return result;
	}
	
	public static String requestStAuthPwdChange(String argument) {
		String result = HttpUtil.getInstance().post(st_auth_pwd_change_url, argument);
		if (TextUtils.isEmpty(result)) {
			result = "";
		}
		return result;
	}
	
	/**
	 * The three device-list methods differ only in the endpoint host they post to, and the caller
	 * chooses which one to query.
	 */
	public static String requestSdkStAuthGen(String argument) {
		String result = HttpUtil.getInstance().post(st_auth_sdk_url_genal, argument);
		if (TextUtils.isEmpty(result)) {
			result = "";
		}
		return result;
	}
	
	public static String requestSdkStAuthVisto(String argument) {
		String result = HttpUtil.getInstance().post(st_auth_sdk_url_visto, argument);
		if (TextUtils.isEmpty(result)) {
			result = "";
		}
		return result;
	}
	
	public static String requestSdkStAuthEdnet(String argument) {
		String result = HttpUtil.getInstance().post(st_auth_sdk_url_ednet, argument);
		if (TextUtils.isEmpty(result)) {
			result = "";
		}
		return result;
	}
}
