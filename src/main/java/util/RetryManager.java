/*
 * Keeps two shared sets of API names that override a request's own retry choice.
 */
package util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RetryManager {
	private static final RetryManager INSTANCE = new RetryManager();
	private final Set<String> retryableApis = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> nonRetryableApis = Collections.synchronizedSet(new HashSet<String>());

	public static RetryManager getInstance(){
		return INSTANCE;
	}
	/**
	 * Removing the name from the other set first keeps each API in at most one list, so the last
	 * call wins.
	 */
	public void addRetryable(String api){
		nonRetryableApis.remove(api);
		retryableApis.add(api);
	}
	public void addNonRetryable(String api){
		retryableApis.remove(api);
		nonRetryableApis.add(api);
	}
	/**
	 * The non-retryable list wins, then the retryable list. Otherwise the caller's allowRetry is
	 * returned.
	 */
	public boolean isRetryable(String api, boolean allowRetry){
		if(nonRetryableApis.contains(api)){
			return false;
		}
		if(retryableApis.contains(api)){
			return true;
		}
		return allowRetry;
	}
}
