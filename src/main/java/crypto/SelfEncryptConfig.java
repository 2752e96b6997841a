/*
 * Answers self-encryption questions from live configuration and two mutable static fields. Each
 * switch is on only when its value is exactly "T", and the gateway whitelist is matched against a
 * request's host.
 */
package crypto;

import config.ConfigKey;
import config.ConfigService;

import http.HttpUrlRequest;

import java.net.URI;
import java.util.Arrays;

public class SelfEncryptConfig {
	public static volatile boolean useCustomCrypto;
	/** Cipher的transformation */
	public static volatile String cryptoType;

	public static boolean isSelfEncryptSwitchOn(){
		return "T".equals(ConfigService.getInstance().getStringValue(ConfigKey.SELF_ENCRYPT_SWITCH));
	}
	public static boolean isNeedSelfEncrypt(){
		return "T".equals(ConfigService.getInstance().getStringValue(ConfigKey.NEED_SELF_ENCRYPT));
	}
	public static boolean isInGwWhiteList(HttpUrlRequest request){
		String whiteList = ConfigService.getInstance().getStringValue(ConfigKey.GW_WHITE_LIST);
		if(whiteList == null){
			return false;
		}
		return Arrays.asList(whiteList.split(",")).contains(URI.create(request.getUrl()).getHost());
	}
	public static boolean isDefaultGlobalCrypt(){
		return useCustomCrypto;
	}
}
