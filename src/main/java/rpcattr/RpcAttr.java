/*
 * Parses a JSON attribute string and keeps its version. Malformed JSON or a missing version throws
 * JSONException.
 */
package rpcattr;

import org.json.JSONException;
import org.json.JSONObject;

public class RpcAttr {
	private final String version;

	public RpcAttr(String rpcAttrVal) throws JSONException{
		version = new JSONObject(rpcAttrVal).getString("version");
	}
	public String getVersion(){
		return version;
	}
}
