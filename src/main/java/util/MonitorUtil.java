/*
 * Reads and writes named fields in a monitor-log map, and a put replaces any existing value.
 */
package util;

import java.util.Map;

public class MonitorUtil {
	public static void putField(Map<String, String> log, String key, String value){
		log.put(key, value);
	}
	public static String getField(Map<String, String> log, String key){
		return log.get(key);
	}
}
