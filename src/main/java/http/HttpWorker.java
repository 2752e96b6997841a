/*
 * Builds and sends one request. It copies the HttpUrlRequest's URL, method, headers and body into
 * an Apache request, and encrypts the body when a selfEncryptor is set. It then runs the protocol,
 * SPDY, trace and connection hooks in that order before executing and buffering the response. The
 * hooks do nothing here and are meant for subclasses. Any exception is written to the monitor log
 * as ERROR and rethrown, and the finally block always runs the monitor hook and logs the whole
 * monitor map.
 */
package http;

import android.content.Context;

import crypto.SelfEncryptor;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import util.AppContextHolder;
import util.LogUtil;
import util.MonitorUtil;

public class HttpWorker implements Callable<HttpResponse>{
	protected TransportContext transportContext;
	protected SelfEncryptor selfEncryptor;
	protected HttpUrlRequest httpUrlRequest;
	protected Context context;
	protected HttpResponse httpResponse;
	private final TransportConfig transportConfig;

	public HttpWorker(TransportConfig transportConfig, HttpUrlRequest httpUrlRequest){
		this.transportConfig = transportConfig;
		this.httpUrlRequest = httpUrlRequest;
		this.context = AppContextHolder.getContext();
		transportContext = new TransportContext();
		// Shares the request's tags map itself rather than a copy, so tags and extras stay in
		// step.
		transportContext.extras = httpUrlRequest.getTags();
	}

	@Override
	public HttpResponse call() throws Exception{
		try{
			// Checked once, before anything is built. The throw passes through the catch, so ERROR
			// is still logged.
			if(httpUrlRequest.isCanceled()){
				throw new IllegalStateException("request canceled: " + httpUrlRequest.getUrl());
			}
			URI uri = URI.create(httpUrlRequest.getUrl());
			// A URL without a port gives -1, which leaves the scheme's default port, 80 or 443, in
			// use.
			HttpHost target = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			final String method = httpUrlRequest.getRequestMethod();
			// An entity-enclosing request that reports the caller's method, so even GET can carry
			// a body.
			HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase(){
				@Override
				public String getMethod(){
					return method;
				}
			};
			request.setURI(uri);
			for(Header header : httpUrlRequest.getHeaders()){
				request.addHeader(header);
			}
			byte[] body = httpUrlRequest.getReqData();
			if(body != null){
				if(selfEncryptor != null){
					// The encrypted bytes replace the body, and the key-id header is added after
					// the caller's headers.
					body = selfEncryptor.encrypt(body);
					request.addHeader("x-mgs-key-id", selfEncryptor.getKeyId());
				}
				request.setEntity(new ByteArrayEntity(body));
			}
			// Stored before the hooks run so they can reach it through getTargetHttpUriRequest.
			httpUrlRequest.setHttpUriRequest(request);
			addRpcProtocolHeaders();
			specialRpcGoSpdy();
			applyTraceInfo();
			if(!isConnectionReusable()){
				// setHeader replaces any Connection header added earlier.
				request.setHeader("Connection", "close");
			}
			httpResponse = executeRequest(target, request, new BasicHttpContext());
			if(httpResponse.getEntity() != null){
				// Buffering reads the body into memory so processResponse and the caller can both
				// read it.
				httpResponse.setEntity(new BufferedHttpEntity(httpResponse.getEntity()));
			}
			processResponse(httpUrlRequest, httpResponse);
			return httpResponse;
		}catch(Exception e){
			MonitorUtil.putField(transportContext.getMonitorLog(), "ERROR", e.toString());
			throw e;
		}finally{
			putSubCommonMonitor();
			LogUtil.info("HttpWorker", "monitor: " + transportContext.getMonitorLog());
		}
	}

	protected boolean isUseSelfEncrypt(){
		return false;
	}
	protected void addRpcProtocolHeaders(){
	}
	protected void specialRpcGoSpdy(){
	}
	protected void applyTraceInfo(){
	}
	protected void processResponse(HttpUrlRequest httpRequest, HttpResponse response){
	}
	protected void putSubCommonMonitor(){
	}
	protected boolean isConnectionReusable(){
		return true;
	}
	/**
	 * An IOException comes back wrapped in a RuntimeException whose text includes the cause's
	 * text.
	 */
	protected HttpResponse executeRequest(HttpHost target, HttpRequest req, HttpContext context){
		try{
			return transportConfig.getHttpClient().execute(target, req, context);
		}catch(IOException e){
			throw new RuntimeException(e);
		}
	}

	protected boolean isRpcRequest(){
		return transportContext.requestType == 1;
	}
	protected HttpUriRequest getTargetHttpUriRequest(){
		return httpUrlRequest.getHttpUriRequest();
	}
	protected HttpUrlRequest getHttpUrlRequest(){
		return httpUrlRequest;
	}
	protected String getRpcIdOperation(){
		return httpUrlRequest.getTag("operationType");
	}
	protected Header getContentTypeHeader(){
		HttpUriRequest request = getTargetHttpUriRequest();
		return request == null ? null : request.getFirstHeader("Content-Type");
	}
	protected void putTraceInfo(String traceInfo){
		MonitorUtil.putField(transportContext.getMonitorLog(), "traceInfo", traceInfo);
	}
}
