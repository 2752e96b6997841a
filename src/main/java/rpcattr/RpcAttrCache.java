/*
 * Shared concurrent map from keys to parsed RpcAttr values.
 */
package rpcattr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

public class RpcAttrCache {
	private static final RpcAttrCache INSTANCE = new RpcAttrCache();
	private final Map<String, RpcAttr> cache = new ConcurrentHashMap<>();

	public static RpcAttrCache getInstance(){
		return INSTANCE;
	}
	/**
	 * Parsing happens before the put, so a bad value throws and leaves any earlier entry in place.
	 */
	public void put(String key, String rpcAttrVal) throws JSONException{
		cache.put(key, new RpcAttr(rpcAttrVal));
	}
	public RpcAttr get(String key){
		return cache.get(key);
	}
}
