/*
 * Runs requests on its own client, which is separate from other TransportConfig pools and set
 * never to reuse connections.
 */
package rpc;

import http.TransportConfig;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class SpecialHttpExecutor {
	private static final SpecialHttpExecutor INSTANCE = new SpecialHttpExecutor();
	private final DefaultHttpClient httpClient = new TransportConfig().getHttpClient();

	private SpecialHttpExecutor(){
		// The field initializer has already built the client by the time this line runs.
		httpClient.setReuseStrategy(new NoConnectionReuseStrategy());
	}
	public static SpecialHttpExecutor getInstance(){
		return INSTANCE;
	}
	/**
	 * Takes the request before the host, the reverse of HttpClient.execute, and wraps an
	 * IOException in a RuntimeException.
	 */
	public HttpResponse execute(HttpRequest req, HttpHost target, HttpContext context){
		try{
			return httpClient.execute(target, req, context);
		}catch(IOException e){
			throw new RuntimeException(e);
		}
	}
}
