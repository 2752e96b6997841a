/*
 * Sends two example RPCs to a local test gateway with the rpc-attr switch on. It prints what the
 * gateway received and each worker's monitor log.
 */
package http;

import com.app.chaogeili.MainActivity;

import config.ConfigKey;
import config.ConfigService;
import gateway.Gateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rpc.RpcHttpWorker;

/** The RPC transport's example: mvn -B test -Dtest=RpcExample */
@RunWith(RobolectricTestRunner.class)
public class RpcExample {
	@Test
	public void sendTwoRpcs() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		ConfigService.getInstance().setStringValue(ConfigKey.RPC_ATTR_SWITCH, "T");
		Gateway gateway = new Gateway();
		// Every reply carries these headers, so the second printout can show retry and attr values
		// learned from the first reply.
		gateway.replyHeaders.put("Retryable2", "1");
		gateway.replyHeaders.put("x-mgs-rpc-attr", "{\"version\":3}");
		gateway.replyHeaders.put("gwType", "example-gw");
		// One TransportConfig serves both RPCs, so they share a connection pool.
		TransportConfig transportConfig = new TransportConfig();
		for (int i = 1; i <= 2; i++) {
			HttpUrlRequest request = new HttpUrlRequest(gateway.url("/gw"));
			request.addHeader("AppId", "example-app");
			request.addTag("operationType", "example.hello");
			request.setReqData(("{\"n\":" + i + "}").getBytes());
			RpcHttpWorker worker = new RpcHttpWorker(transportConfig, request);
			worker.call();
			// Recorded headers and bodies are indexed from zero, hence i - 1.
			System.out.println("RPC " + i + " gateway received " + gateway.requestHeaders.get(i - 1).entrySet()
					+ " body " + new String(gateway.requestBodies.get(i - 1)));
			System.out.println("RPC " + i + " monitor log " + worker.transportContext.getMonitorLog());
		}
		gateway.stop();
	}
}
