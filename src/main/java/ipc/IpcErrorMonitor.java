/*
 * Tracks a process-wide error flag and the operation types marked while raising it.
 */
package ipc;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class IpcErrorMonitor {
	private static final Set<String> blackRpcs = Collections.synchronizedSet(new HashSet<String>());
	private static volatile boolean ipcError;

	public static void markIpcError(String operationType){
		ipcError = true;
		blackRpcs.add(operationType);
	}
	/**
	 * Only the flag is reset. Operation types marked earlier stay in the set.
	 */
	public static void clearIpcError(){
		ipcError = false;
	}
	public static boolean isIpcError(){
		return ipcError;
	}
	public static boolean isBlackRpc(String operationType){
		return blackRpcs.contains(operationType);
	}
}
