/*
 * Mutable description of one outgoing request: its URL, method, body, headers, string tags, and
 * flags for encryption, mocking, background use and retry. HttpWorker reads it to build the Apache
 * request and stores that request back on it. The tags map is shared as the worker's context
 * extras, so tags added later are visible there too.
 */
package http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;

public class HttpUrlRequest {
	private final String url;
	/**
	 * Defaults to POST, and any method string is sent as given.
	 */
	private String requestMethod = "POST";
	private byte[] reqData;
	/**
	 * addHeader appends, so a name may appear more than once, and every copy is sent in order.
	 */
	private final List<Header> headers = new ArrayList<>();
	/**
	 * addTag replaces an earlier value for the same key.
	 */
	private final Map<String, String> tags = new HashMap<>();
	private boolean useCustomCrypto;
	private String cryptoType;
	private String cryptoKey;
	private String cryptoKeyId;
	private boolean enableEncrypt;
	private boolean disableEncrypt;
	private boolean mockEnabled;
	private boolean bgRpc;
	/**
	 * Public and false by default. The tests expect true to turn the Retryable2 header to 1.
	 */
	public boolean allowRetry;
	/**
	 * Volatile, so a cancel from another thread is seen by the worker's check before sending.
	 */
	private volatile boolean canceled;
	private HttpUriRequest httpUriRequest;

	public HttpUrlRequest(String url){
		this.url = url;
	}

	public String getUrl(){
		return url;
	}
	public String getRequestMethod(){
		return requestMethod;
	}
	public void setRequestMethod(String requestMethod){
		this.requestMethod = requestMethod;
	}
	public byte[] getReqData(){
		return reqData;
	}
	public void setReqData(byte[] reqData){
		this.reqData = reqData;
	}
	/**
	 * Returns the live list, so callers can change the headers that will be sent.
	 */
	public List<Header> getHeaders(){
		return headers;
	}
	public void addHeader(String name, String value){
		headers.add(new BasicHeader(name, value));
	}
	public Map<String, String> getTags(){
		return tags;
	}
	public String getTag(String key){
		return tags.get(key);
	}
	public void addTag(String key, String value){
		tags.put(key, value);
	}
	public boolean isUseCustomCrypto(){
		return useCustomCrypto;
	}
	public void setUseCustomCrypto(boolean useCustomCrypto){
		this.useCustomCrypto = useCustomCrypto;
	}
	public String getCryptoType(){
		return cryptoType;
	}
	public void setCryptoType(String cryptoType){
		this.cryptoType = cryptoType;
	}
	public String getCryptoKey(){
		return cryptoKey;
	}
	public void setCryptoKey(String cryptoKey){
		this.cryptoKey = cryptoKey;
	}
	public String getCryptoKeyId(){
		return cryptoKeyId;
	}
	public void setCryptoKeyId(String cryptoKeyId){
		this.cryptoKeyId = cryptoKeyId;
	}
	public boolean isEnableEncrypt(){
		return enableEncrypt;
	}
	public void setEnableEncrypt(boolean enableEncrypt){
		this.enableEncrypt = enableEncrypt;
	}
	public boolean isDisableEncrypt(){
		return disableEncrypt;
	}
	public void setDisableEncrypt(boolean disableEncrypt){
		this.disableEncrypt = disableEncrypt;
	}
	public boolean isMockEnabled(){
		return mockEnabled;
	}
	public void setMockEnabled(boolean mockEnabled){
		this.mockEnabled = mockEnabled;
	}
	public boolean isBgRpc(){
		return bgRpc;
	}
	public void setBgRpc(boolean bgRpc){
		this.bgRpc = bgRpc;
	}
	public void cancel(){
		canceled = true;
	}
	public boolean isCanceled(){
		return canceled;
	}
	public HttpUriRequest getHttpUriRequest(){
		return httpUriRequest;
	}
	/**
	 * Set by HttpWorker.call before its hooks run, so it is null until then.
	 */
	public void setHttpUriRequest(HttpUriRequest httpUriRequest){
		this.httpUriRequest = httpUriRequest;
	}
}
