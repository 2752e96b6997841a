/*
 * Per-request state that a worker fills in, starting with a random trace id and link type 1.
 */
package http;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class TransportContext {
	public int requestType;
	public String traceId = UUID.randomUUID().toString();
	/** 1：HTTP；2：SPDY；4：安全SPDY */
	public int linkType = 1;
	public boolean ipcBlackRpcGoSpdy;
	public boolean globalRpcGoSpdy;
	public Map<String, String> extras;
	/**
	 * Insertion order is kept, so the log prints fields in the order they were written.
	 */
	private final Map<String, String> monitorLog = new LinkedHashMap<>();

	public Map<String, String> getMonitorLog(){
		return monitorLog;
	}
}
