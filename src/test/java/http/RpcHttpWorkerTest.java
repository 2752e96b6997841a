/*
 * Drives RpcHttpWorker against a local test gateway and checks what reaches the wire and the
 * monitor log. It covers protocol headers, id and retry rules, reply-driven state,
 * self-encryption, link-type choice, monitor fields, error codes and connection closing. Helpers
 * build a standard request, send it on a fresh worker, and read back the gateway's latest headers
 * and body.
 */
package http;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static config.ConfigKey.*;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.telephony.TelephonyManager;
import com.app.chaogeili.MainActivity;
import config.ConfigKey;
import config.ConfigService;
import crypto.SelfEncryptConfig;
import gateway.Gateway;
import ipc.IpcErrorMonitor;
import java.security.MessageDigest;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import rpc.RpcHttpWorker;
import rpc.SpecialRequest;
import util.AppContextHolder;

@RunWith(RobolectricTestRunner.class)
public class RpcHttpWorkerTest {
	/**
	 * Seven ASCII bytes, so an encrypted CBC body is one 16-byte block behind a 16-byte IV.
	 */
	private static final String BODY = "{\"a\":1}";
	private final TransportConfig transportConfig = new TransportConfig();
	private Gateway gateway;

	@Before
	public void setUp() throws Exception {
		// Building the activity fills AppContextHolder, which the worker reads at construction.
		Robolectric.buildActivity(MainActivity.class).setup();
		// Configuration and crypto fields are static and outlive a test, so each is reset here.
		// IPC-marked operation types are not cleared and carry into later tests.
		for (ConfigKey key : ConfigKey.values()) {
			set(key, null);
		}
		SelfEncryptConfig.useCustomCrypto = false;
		SelfEncryptConfig.cryptoType = "AES/CBC/PKCS5Padding";
		IpcErrorMonitor.clearIpcError();
		gateway = new Gateway();
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	private static void set(ConfigKey key, String value) {
		ConfigService.getInstance().setStringValue(key, value);
	}

	private HttpUrlRequest rpc(String operationType) {
		HttpUrlRequest request = new HttpUrlRequest(gateway.url("/gw"));
		request.addTag("operationType", operationType);
		request.addHeader("AppId", "app1");
		request.setReqData(BODY.getBytes());
		return request;
	}

	private RpcHttpWorker send(HttpUrlRequest request) throws Exception {
		RpcHttpWorker worker = new RpcHttpWorker(transportConfig, request);
		worker.call();
		return worker;
	}

	/**
	 * First value of the named header on the latest request the gateway recorded.
	 */
	private String header(String name) {
		return gateway.requestHeaders.get(gateway.requestHeaders.size() - 1).getFirst(name);
	}

	/**
	 * A null key reads the body as plain text. Otherwise the first 16 bytes are the IV and the
	 * rest is decrypted under the key's SHA-256, matching SelfEncryptor's layout.
	 */
	private String lastBody(String key) throws Exception {
		byte[] body = gateway.requestBodies.get(gateway.requestBodies.size() - 1);
		if (key == null) {
			return new String(body);
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes()), "AES"),
				new IvParameterSpec(body, 0, 16));
		return new String(cipher.doFinal(body, 16, body.length - 16));
	}

	@Test
	public void rpcGoesOutWithProtocolHeaders() throws Exception {
		set(RPC_ATTR_SWITCH, "T");
		HttpUrlRequest request = rpc("op.headers");
		// A numeric id tag is expected as the RpcId and appended to the trace id, giving
		// traceId_7.
		request.addTag("id", "7");
		RpcHttpWorker worker = new RpcHttpWorker(transportConfig, request);
		String traceId = worker.transportContext.traceId;
		worker.call();
		assertEquals("7", header("RpcId"));
		assertEquals(traceId + "_7", header("TRACEID"));
		// With allowRetry false and nothing learned yet, both Retryable2 and the attr version are
		// expected as 0.
		assertEquals("0", header("Retryable2"));
		assertEquals("0", header("rpc-attr-version"));
	}

	@Test
	public void rpcIdAndRetryableRules() throws Exception {
		// A non-numeric id is replaced by a generated one. The next request without an id should
		// get the following number, provided nothing else takes an id in between.
		HttpUrlRequest nonNumericId = rpc("op.rules");
		nonNumericId.addTag("id", "abc");
		send(nonNumericId);
		int generated = Integer.parseInt(header("RpcId"));
		send(rpc("op.rules"));
		assertEquals(generated + 1, Integer.parseInt(header("RpcId")));
		assertNull("rpc-attr switch off", header("rpc-attr-version"));
		HttpUrlRequest allowed = rpc("op.rules");
		allowed.allowRetry = true;
		send(allowed);
		assertEquals("1", header("Retryable2"));
		// A mock-enabled request with this operation name is also expected to send Retryable2 as
		// 1.
		HttpUrlRequest mock = rpc("alipay.mock.test4");
		mock.setMockEnabled(true);
		send(mock);
		assertEquals("1", header("Retryable2"));
	}

	@Test
	public void onlyOkReplyUpdatesRetryAttrAndGwType() throws Exception {
		set(RPC_ATTR_SWITCH, "T");
		gateway.replyHeaders.put("Retryable2", "1");
		gateway.replyHeaders.put("x-mgs-rpc-attr", "{\"version\":5}");
		gateway.replyHeaders.put("gwType", "mgs");
		gateway.status = 500;
		// A 500 reply logs no gwType and teaches nothing, so the next request still sends 0 for
		// both values.
		assertNull(send(rpc("op.reply")).transportContext.getMonitorLog().get("gwType"));
		gateway.status = 200;
		// A 200 reply logs gwType at once, but its retry and version values take effect only from
		// the following request.
		assertEquals("mgs", send(rpc("op.reply")).transportContext.getMonitorLog().get("gwType"));
		assertEquals("0", header("Retryable2"));
		assertEquals("0", header("rpc-attr-version"));
		gateway.replyHeaders.clear();
		// With no reply headers, gwType is logged as "-" while the values from the 200 reply now
		// go out.
		assertEquals("-", send(rpc("op.reply")).transportContext.getMonitorLog().get("gwType"));
		assertEquals("1", header("Retryable2"));
		assertEquals("5", header("rpc-attr-version"));
	}

	private void turnOnSelfEncrypt(String whiteList) {
		set(SELF_ENCRYPT_SWITCH, "T");
		set(NEED_SELF_ENCRYPT, "T");
		set(GW_WHITE_LIST, whiteList);
		set(SELF_ENCRYPT_KEY, "secret");
		set(SELF_ENCRYPT_KEY_ID, "kid1");
	}

	@Test
	public void whitelistedPostRpcIsEncryptedUnderTheKey() throws Exception {
		// With the gateway's host whitelisted and enableEncrypt set, the body goes out encrypted
		// under secret with the three extra headers, and SLEN is logged as T.
		turnOnSelfEncrypt("gw.example.com,127.0.0.1");
		HttpUrlRequest request = rpc("op.encrypt");
		request.setEnableEncrypt(true);
		assertEquals("T", send(request).transportContext.getMonitorLog().get("SLEN"));
		assertEquals("1", header("x-mgs-encryption"));
		assertEquals("mgss", header("X-Content-Encoding"));
		assertEquals("kid1", header("x-mgs-key-id"));
		assertEquals(BODY, lastBody("secret"));

		send(rpc("op.encrypt"));
		assertEquals("enableEncrypt not set", BODY, lastBody(null));
		// The same request is reused, and GET is expected to skip encryption.
		request.setRequestMethod("GET");
		send(request);
		assertNull(header("x-mgs-encryption"));
		request.setRequestMethod("POST");
		turnOnSelfEncrypt("gw.example.com");
		send(request);
		assertEquals("host outside the whitelist", BODY, lastBody(null));
	}

	@Test
	public void customCryptoRequestSwitchesToGlobalCrypt() throws Exception {
		// With the global transformation cleared, the custom request's own type, key and key id
		// are expected on the wire.
		turnOnSelfEncrypt("127.0.0.1");
		SelfEncryptConfig.cryptoType = null;
		HttpUrlRequest custom = rpc("op.custom");
		custom.setUseCustomCrypto(true);
		custom.setCryptoType("AES/CBC/PKCS5Padding");
		custom.setCryptoKey("custom-key");
		custom.setCryptoKeyId("kid2");
		send(custom);
		assertEquals("kid2", header("x-mgs-key-id"));
		assertEquals(BODY, lastBody("custom-key"));

		// A later plain request is expected to go out encrypted under the configured key, so this
		// check depends on the custom request running first.
		send(rpc("op.custom"));
		assertEquals(BODY, lastBody("secret"));
		HttpUrlRequest optOut = rpc("op.custom");
		optOut.setDisableEncrypt(true);
		send(optOut);
		assertEquals(BODY, lastBody(null));
	}

	private int linkType(HttpUrlRequest request) throws Exception {
		return send(request).transportContext.linkType;
	}

	@Test
	public void grayAndIpcRulesMoveRpcToSpdy() throws Exception {
		assertEquals(1, linkType(rpc("op.plain")));
		HttpUrlRequest bg = rpc("op.bg");
		bg.setBgRpc(true);
		set(BGRPC_GO_SPDY_GRAY, "100");
		// Gray values 100 and 0 pass or fail a percentage check on every device, so the result
		// does not depend on the device id.
		assertEquals(2, linkType(bg));
		set(SPDY_SECURE_SWITCH, "T");
		assertEquals(4, linkType(bg));
		set(BGRPC_GO_SPDY_GRAY, "0");
		assertEquals("outside the gray scale", 1, linkType(bg));
		set(SPDY_SECURE_SWITCH, null);

		// The IPC switch flags only the marked operation, while the all-RPC switch moves any
		// operation to 2 until the flag is cleared.
		IpcErrorMonitor.markIpcError("op.black");
		set(IPC_ERROR_GO_SPDY, "100");
		assertTrue(send(rpc("op.black")).transportContext.ipcBlackRpcGoSpdy);
		assertEquals(1, linkType(rpc("op.other")));
		set(IPC_ERROR_ALL_RPC_GO_SPDY, "100");
		RpcHttpWorker other = send(rpc("op.other"));
		assertEquals(2, other.transportContext.linkType);
		assertTrue(other.transportContext.globalRpcGoSpdy);
		IpcErrorMonitor.clearIpcError();
		assertEquals(1, linkType(rpc("op.other")));
	}

	@Test
	public void spdyApiListOnRestrictedNetworkMovesOnlyAlipayUrls() throws Exception {
		set(GO_SPDY_APIS, "op.a,op.listed");
		ConnectivityManager manager = (ConnectivityManager) AppContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int subtype : new int[] {TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_EDGE}) {
			shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
					ConnectivityManager.TYPE_MOBILE, subtype, true, State.CONNECTED));
			// LTE, reported as 4G, moves the listed operation to 2. EDGE, reported as 2G, keeps it
			// on 1, and the loop leaves EDGE active.
			assertEquals(subtype == TelephonyManager.NETWORK_TYPE_LTE ? 2 : 1, linkType(rpc("op.listed")));
		}
		assertEquals(1, linkType(rpc("op.unlisted")));
		// A request to this other gateway path, with no body or AppId header, is still expected to
		// get 2 on EDGE.
		HttpUrlRequest alipay = new HttpUrlRequest(gateway.url("/alipay.com/gw"));
		alipay.addTag("operationType", "op.listed");
		assertEquals(2, linkType(alipay));
	}

	@Test
	public void monitorLogRecordsRpcFields() throws Exception {
		gateway.replyHeaders.put("Result-Status", "1000");
		HttpUrlRequest request = rpc("op.monitor");
		request.addHeader("Content-Type", "application/rpc-ext");
		request.addTag("aixSize", "12");
		request.addTag("aixCost", "3");
		request.addTag("RPC_SOURCE", "home");
		// The expected string fixes both the fields and their order in the ordered log, so
		// reordering the writes breaks this check.
		assertEquals("{traceInfo=op.monitor;-, gwType=-, isNewPro=T, aixSize=12, aixCost=3, RPC_SOURCE=home, GW_RS=1000}",
				send(request).transportContext.getMonitorLog().toString());
	}

	private Map<String, String> failedLog(RpcHttpWorker worker) {
		assertThrows(Exception.class, worker::call);
		return worker.transportContext.getMonitorLog();
	}

	@Test
	public void failedRequestGetsErrorAndUserErrorCode() throws Exception {
		HttpUrlRequest canceled = rpc("op.fail");
		canceled.cancel();
		// A canceled request fails before sending and logs DEFAULT_CANCELED.
		assertEquals("DEFAULT_CANCELED", failedLog(new RpcHttpWorker(transportConfig, canceled)).get("U_ERR_CODE"));
		assertTrue("not sent", gateway.requestHeaders.isEmpty());
		gateway.stop();
		Map<String, String> log = failedLog(new RpcHttpWorker(transportConfig, rpc("op.fail")));
		// With the gateway stopped the connection is refused, and the wrapped exception text lands
		// in ERROR.
		assertTrue(log.get("ERROR"), log.get("ERROR").contains("refused"));
		assertEquals("DEFAULT_GENERAL", log.get("U_ERR_CODE"));
		RpcHttpWorker preset = new RpcHttpWorker(transportConfig, rpc("op.fail"));
		// A code already in the log is expected to survive the failure.
		preset.transportContext.getMonitorLog().put("U_ERR_CODE", "BIZ_1");
		assertEquals("BIZ_1", failedLog(preset).get("U_ERR_CODE"));
	}

	@Test
	public void flaggedSpecialRequestClosesItsConnection() throws Exception {
		ThreadSafeClientConnManager pool = (ThreadSafeClientConnManager) transportConfig.getHttpClient().getConnectionManager();
		SpecialRequest special = new SpecialRequest(gateway.url("/gw"));
		// The flag should add Connection: close and leave the pool empty. Without it, the
		// connection is kept alive and returns to the pool.
		special.setSpecialFlag(true);
		send(special);
		assertEquals("close", header("Connection"));
		assertEquals(0, pool.getConnectionsInPool());
		send(new SpecialRequest(gateway.url("/gw")));
		assertEquals("Keep-Alive", header("Connection"));
		assertEquals(1, pool.getConnectionsInPool());
	}
}
