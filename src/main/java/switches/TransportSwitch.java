/*
 * Reads two transport switches from configuration on every call, each on only for the exact value
 * "T".
 */
package switches;

import config.ConfigKey;
import config.ConfigService;

public class TransportSwitch {
	public static boolean isRpcAttrEnabled(){
		return "T".equals(ConfigService.getInstance().getStringValue(ConfigKey.RPC_ATTR_SWITCH));
	}
	public static boolean isSpdySecure(){
		return "T".equals(ConfigService.getInstance().getStringValue(ConfigKey.SPDY_SECURE_SWITCH));
	}
}
