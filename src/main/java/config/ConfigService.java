/*
 * Keeps one shared, synchronized map from configuration keys to strings, which the switch and
 * crypto checks read on every call.
 */
package config;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class ConfigService {
	private static final ConfigService INSTANCE = new ConfigService();
	private final Map<ConfigKey, String> values = Collections.synchronizedMap(new EnumMap<ConfigKey, String>(ConfigKey.class));

	public static ConfigService getInstance(){
		return INSTANCE;
	}
	public String getStringValue(ConfigKey key){
		return values.get(key);
	}
	public void setStringValue(ConfigKey key, String value){
		// Storing null is allowed and reads back the same as an unset key.
		values.put(key, value);
	}
}
