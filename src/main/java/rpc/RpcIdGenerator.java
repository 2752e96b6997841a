/*
 * Hands out increasing ids, starting at 1, shared by all callers.
 */
package rpc;

import java.util.concurrent.atomic.AtomicInteger;

public class RpcIdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int nextId(){
		return lastId.incrementAndGet();
	}
}
