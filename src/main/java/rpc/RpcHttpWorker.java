/*
 * Adds RPC-specific steps to a generic HTTP worker. Before sending, it decides whether to apply
 * app-level encryption, adds RPC id, trace id, retry, encryption and attribute-version headers,
 * and may switch the link type to a SPDY variant. After a 200 response to an RPC request, it
 * records the server's retry verdict per operation in RetryManager, caches the returned attribute
 * value under AppId plus operation, and logs the gateway type. RetryManager and RpcAttrCache
 * outlive the request, so one response shapes the headers of later requests for the same
 * operation. Requests that are SpecialRequest instances with the flag set skip connection reuse
 * and go to a dedicated executor.
 */
package rpc;

import android.text.TextUtils;

import app.AppInfo;

import config.ConfigKey;
import config.ConfigService;

import crypto.SelfEncryptConfig;
import crypto.SelfEncryptor;

import error.ErrorCode;

import http.HttpUrlRequest;
import http.HttpWorker;
import http.TransportConfig;

import ipc.IpcErrorMonitor;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

import rpcattr.RpcAttr;
import rpcattr.RpcAttrCache;

import switches.TransportSwitch;

import util.AppContextHolder;
import util.LogUtil;
import util.MiscUtils;
import util.MonitorUtil;
import util.NetworkInfo;
import util.RetryManager;

/**
 * 类描述：协议Rpc前后处理类
 */
public class RpcHttpWorker extends HttpWorker{
	
    /**
     * 构造方法
     * @param httpConfiguration
     * @param httpRequest
     */	
	public RpcHttpWorker(TransportConfig httpConfiguration, HttpUrlRequest httpRequest)
	{
		super(httpConfiguration, httpRequest);
		// requestType 1 marks the request as RPC; specialRpcGoSpdy returns early for any other
		// value.
		transportContext.requestType = 1;
		boolean isUseCustomCrypto = httpRequest.isUseCustomCrypto();
		// These SelfEncryptConfig fields are written through the class, so they affect any later
		// reader; nothing here resets them to false.
		if(isUseCustomCrypto){
			SelfEncryptConfig.useCustomCrypto = true;
			SelfEncryptConfig.cryptoType = httpRequest.getCryptoType();
		}
	    // selfEncryptor is left unassigned when encryption is off. A custom encryptor takes the
	    // request's crypto type, key and key id; otherwise the default constructor is used.
	    if(isUseSelfEncrypt()){
	    	if(isUseCustomCrypto){
	    		selfEncryptor = new SelfEncryptor(httpRequest.getCryptoType());
	    		selfEncryptor.setKey(httpRequest.getCryptoKey(), httpRequest.getCryptoKeyId());
			}else{
				selfEncryptor = new SelfEncryptor();
			}
		}
	}

    /**
     * 获取是否走应用级加密
     * @return true：走应用级；false：不走应用级加密
     */
    @Override
    protected boolean isUseSelfEncrypt(){
	    // True only when the switch is on, the request is RPC, the method is not GET, config
	    // requires encryption and the request is whitelisted. Then global-default mode encrypts
	    // unless the request disables it, and otherwise encrypts only if the request enables it.
	    // Example: global default with isDisableEncrypt false gives true. Any exception gives
	    // false.
	    try {
	        //应用级加密开关关闭，不使用应用级加密
		    if (!SelfEncryptConfig.isSelfEncryptSwitchOn()) {
			    LogUtil.debug("HttpWorker", "rpcSelfEncryptSwitch is off");
			    return false;
		    }
            boolean isRpc = isRpcRequest();
            boolean isGetMethod = TextUtils.equals(httpUrlRequest.getRequestMethod(), "GET");
            // Only debuggable builds pay for evaluating the config checks a second time just for
            // logging.
            if(MiscUtils.isDebuggable(context)){
                LogUtil.debug("HttpWorker", "isRpc: " + isRpc + " ,isGetMethod: " + isGetMethod +" ,isNeedSelfEncrypt: " + SelfEncryptConfig.isNeedSelfEncrypt() +
                        " ,isInGwWhiteList: " + SelfEncryptConfig.isInGwWhiteList(httpUrlRequest) + " ,isDefaultGlobalCrypt: " + SelfEncryptConfig.isDefaultGlobalCrypt());
            }
            if(isRpc && !isGetMethod && SelfEncryptConfig.isNeedSelfEncrypt() && SelfEncryptConfig.isInGwWhiteList(httpUrlRequest)){
                boolean result;
                if(SelfEncryptConfig.isDefaultGlobalCrypt()){
                    result = !httpUrlRequest.isDisableEncrypt();
                    LogUtil.debug("HttpWorker","isDisableEncrypt: " + httpUrlRequest.isDisableEncrypt() + " ,result: " + result);
                }else{
                    result = httpUrlRequest.isEnableEncrypt();
                    LogUtil.debug("HttpWorker","isEnableEncrypt: " + httpUrlRequest.isEnableEncrypt() + " ,result: " + result);
                }
                return result;
            }
        } catch (Throwable e) {
            LogUtil.warn("HttpWorker", "isUseSelfEncrypt ex:" + e.toString());
        }
        return false;
    }

	@Override
	protected void addRpcProtocolHeaders(){
		try{
			if(!isRpcRequest()){
				return;
			}
			// traceId gets "_" plus the id appended, e.g. "abc" with id 7 becomes "abc_7". A
			// second call would append again, so it must run once per request.
			int rpcIdInt = getRpcId();
			getTargetHttpUriRequest().setHeader("RpcId", String.valueOf(rpcIdInt));
			transportContext.traceId += "_" + rpcIdInt;
			getTargetHttpUriRequest().setHeader("TRACEID", transportContext.traceId);
			LogUtil.debug("HttpWorker","TRACEID:" + transportContext.traceId);

            // Mock mode forces Retryable2 to 1 only when mocking is enabled and the operation
            // equals one fixed test operation name.
            boolean enableMockMode = false;
            if(getHttpUrlRequest().isMockEnabled() && TextUtils.equals(getRpcIdOperation(), "alipay.mock.test4")){
                enableMockMode = true;
            }

			// Retryable2 is always sent, as "1" or "0". The verdict comes from RetryManager, which
			// processRetryHeader updates from earlier responses.
			boolean isRetryable = RetryManager.getInstance().isRetryable(getRpcIdOperation(), getHttpUrlRequest().allowRetry) || enableMockMode;
			if(isRetryable){
				getTargetHttpUriRequest().addHeader("Retryable2", "1");
			}else{
				getTargetHttpUriRequest().addHeader("Retryable2", "0");
			}
			// isUseSelfEncrypt is evaluated again here, so these headers follow the config as it
			// is at header time.
			if(isUseSelfEncrypt()){
				getTargetHttpUriRequest().addHeader("x-mgs-encryption", "1");
                getTargetHttpUriRequest().addHeader("X-Content-Encoding", "mgss");
			}
			// Without an AppId header no version header is sent. An uncached appKey_operation
			// entry sends version "0", prompting the gateway to return x-mgs-rpc-attr, which
			// processRpcServerAttr stores under the same key.
			if(TransportSwitch.isRpcAttrEnabled()){
				Header appKeyHeader = getTargetHttpUriRequest().getFirstHeader("AppId");
				if(appKeyHeader == null){
					return;
				}
				String appKey = appKeyHeader.getValue();
				String cachedKey = appKey + "_" + getRpcIdOperation();
				RpcAttr rpcMetadata = RpcAttrCache.getInstance().get(cachedKey);
				if(rpcMetadata == null){
					// 缓存没有rpc-attr信息，headers中预设上"参数属性版本"参数，版本为0，向网关获取rpc attr
					getTargetHttpUriRequest().addHeader("rpc-attr-version", "0");
					return;
				}
				getTargetHttpUriRequest().addHeader("rpc-attr-version", String.valueOf(rpcMetadata.getVersion()));
			}
		}catch(Throwable e){
			LogUtil.warn("HttpWorker", "addRpcProtocolHeaders ex= " + e.toString());
		}
	}
    
    /**
     * 获取RpcId，请求中没有id时生成新的
     * @return RpcId
     */
    private int getRpcId(){  
    	// The "id" tag must parse as an int: "12" gives 12, while "abc" throws, is logged, and
    	// falls back to a generated id.
    	try{
    		HttpUrlRequest rpcRequest = getHttpUrlRequest();
            if(rpcRequest != null && !TextUtils.isEmpty(rpcRequest.getTag("id"))){
                return Integer.valueOf(rpcRequest.getTag("id"));
            }
		}catch(Throwable e){
			LogUtil.warn("HttpWorker", "getRpcIdInner ex= " + e.toString());
		}
    	return RpcIdGenerator.nextId();
    }

	@Override
    protected void specialRpcGoSpdy(){
        // The three apply steps run in order and each may overwrite linkType (4 if secure SPDY is
        // on, else 2). If the API is not in the configured list, their result stands.
        try{
            if(transportContext.requestType != 1){
                return;
            }
            applyBgrpcGoSpdy();
            applyIpcErrorGoSpdy();
            applyGlobalRpcGoSpdy();
            if(!isInSpdyRpcList()){
	            return;
            }
	        // On a restricted network, only URLs containing a fixed domain keep the list-based
	        // switch; others return with whatever linkType the earlier steps set.
	        String netType = NetworkInfo.getInstance().getNetworkType(AppContextHolder.getContext());
	        if(MiscUtils.isRestrictedNetwork(netType) && !getHttpUrlRequest().getUrl().contains("alipay.com")){
		        return;
	        }
	        if(TransportSwitch.isSpdySecure()){
	        	transportContext.linkType = 4;
	        }else {
		        transportContext.linkType = 2;
	        }
	        LogUtil.debug("HttpWorker","inSpdyRpcList,API:" + getRpcIdOperation()
			        + ",linkType=" + transportContext.linkType);
	    }catch(Throwable e){
            LogUtil.warn("HttpWorker","specialRpcGoSpdy ex:" + e.toString());
        }
    }

	@Override
	protected void processResponse(HttpUrlRequest httpRequest, HttpResponse response){
		// 如果不是Rpc请求直接结束
		if(!isRpcRequest()){
			return;
		}
		if(response == null){
			return;
		}
		if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
			return;
		}
		processRetryHeader(response);
		processRpcServerAttr(httpRequest, response);
		processGwType(response);
	}

	@Override
	protected void putSubCommonMonitor(){
		// All three steps share one try block, so an exception in one skips the steps after it.
		try{
			putRpcMonitorFields();
			putResponseHeaderMonitor();
			putUserErrorCode();
		}catch(Throwable e){
			LogUtil.warn("HttpWorker", "putSubCommonMonitor ex=" + e.toString());
		}
	}
	
	@Override
	protected void applyTraceInfo() {
	    // The trace info has the form "operationType;UUID", with "-" for any missing tag.
	    this.putTraceInfo(getTraceInfo());
	}
	
	@Override
    protected boolean isConnectionReusable(){
        // A flagged SpecialRequest is never reused on a pooled connection, which matches
        // executeRequest sending it to SpecialHttpExecutor.
        if(getHttpUrlRequest() instanceof SpecialRequest && ((SpecialRequest)getHttpUrlRequest()).getSpecialFlag()){
            return false;
        }
        return super.isConnectionReusable();
    }

	@Override
    protected HttpResponse executeRequest(HttpHost target, HttpRequest req, HttpContext context){
	    if(getHttpUrlRequest() instanceof SpecialRequest && ((SpecialRequest)getHttpUrlRequest()).getSpecialFlag()){
            return SpecialHttpExecutor.getInstance().execute(req,target, context);
        }
        return super.executeRequest(target, req, context);
    }

	private static String valueOrDash(String value){
		return TextUtils.isEmpty(value)?"-":value;
	}
	public String getTraceInfo(){
		try{
			// operationType + UUID
			HttpUrlRequest rpcRequest = getHttpUrlRequest();
			if(rpcRequest == null){
				// A null request gives three dash fields, a normal request gives two fields, and
				// an exception gives an empty string.
				return "-;-;-";
			}
			StringBuilder sbTrace = new StringBuilder();
			sbTrace.append(valueOrDash(rpcRequest.getTag("operationType")))
				.append(";").append(valueOrDash(rpcRequest.getTag("UUID")));

			String result = sbTrace.toString();
			LogUtil.info("HttpWorker", "getTraceInfo: " + result);
			return result;
		}catch(Throwable e){
			LogUtil.error("HttpWorker", "[getTraceInfo] getTraceInfo Exception = " + e.toString(), e);
		}
		return "";
	}
    private void applyIpcErrorGoSpdy(){
        // The API must be both in the configured gray scale and on the IPC monitor's black list;
        // then ipcBlackRpcGoSpdy records why the link changed.
        String gray = ConfigService.getInstance().getStringValue(ConfigKey.IPC_ERROR_GO_SPDY);
        if(!MiscUtils.isInGrayScale(AppInfo.getApplicationContext(),gray)){
            return;
        }
        if(!IpcErrorMonitor.isBlackRpc(getRpcIdOperation())){
            return;
        }
        transportContext.ipcBlackRpcGoSpdy = true;
	    if(TransportSwitch.isSpdySecure()){
		    transportContext.linkType = 4;
	    }else {
		    transportContext.linkType = 2;
	    }
        LogUtil.debug("HttpWorker","IPC black rpc go spdy,API= "+getRpcIdOperation()+",linkType= "+transportContext.linkType);
    }
    /**
     * 针对bgrpc请求的特殊处理
     */
    private void applyBgrpcGoSpdy(){
        try{
            // Only background RPCs are affected, and only when inside the configured gray scale.
            // Errors are logged and leave linkType unchanged.
            if(httpUrlRequest.isBgRpc()){
                String grayRpcStr = ConfigService.getInstance().getStringValue(ConfigKey.BGRPC_GO_SPDY_GRAY);
                if(!MiscUtils.isInGrayScale(AppInfo.getApplicationContext(),grayRpcStr)){
                    return;
                }
	            if(TransportSwitch.isSpdySecure()){
		            transportContext.linkType = 4;
	            }else {
		            transportContext.linkType = 2;
	            }
                LogUtil.debug("HttpWorker","bgrpc go spdy,API:" + getRpcIdOperation() + ",linkType= " + transportContext.linkType);
            }
        }catch(Throwable e){
            LogUtil.printError("HttpWorker",e);
        }
    }
    private void applyGlobalRpcGoSpdy(){
        // Unlike the black-list step, this moves every RPC to SPDY once the IPC monitor reports an
        // error, provided the gray-scale config matches.
        String rpcStr = ConfigService.getInstance().getStringValue(ConfigKey.IPC_ERROR_ALL_RPC_GO_SPDY);
        if(!MiscUtils.isInGrayScale(AppInfo.getApplicationContext(),rpcStr)){
            return;
        }
        if(!IpcErrorMonitor.isIpcError()){
            return;
        }
        transportContext.globalRpcGoSpdy = true;
	    if(TransportSwitch.isSpdySecure()){
		    transportContext.linkType = 4;
	    }else {
		    transportContext.linkType = 2;
	    }
        LogUtil.debug("HttpWorker","globalRpcGoSpdy,API= "+getRpcIdOperation()+",linkType= "+transportContext.linkType);
    }
	/**
	 * isNewPro is tagged only for the "application/rpc-ext" content type. The aix values are
	 * copied from extras whether or not they are present.
	 */
	private void putRpcMonitorFields(){
		if(!isRpcRequest()){
			return;
		}
		Header contentTypeHeader = getContentTypeHeader();
		if(httpUrlRequest != null && contentTypeHeader != null){
			if(TextUtils.equals(contentTypeHeader.getValue(), "application/rpc-ext")){
				MonitorUtil.putField(transportContext.getMonitorLog(), "isNewPro", "T");
				if(transportContext.extras != null){
					String aixSize = transportContext.extras.get("aixSize");
					String aixCost = transportContext.extras.get("aixCost");
					MonitorUtil.putField(transportContext.getMonitorLog(), "aixSize", aixSize);
					MonitorUtil.putField(transportContext.getMonitorLog(), "aixCost", aixCost);
				}
			}
		}
		// SLEN records that app-level encryption applied, again by re-evaluating isUseSelfEncrypt.
		if(isUseSelfEncrypt()){
		    MonitorUtil.putField(transportContext.getMonitorLog(), "SLEN", "T");
		}
		if(transportContext.extras != null){
			String rpcSource = transportContext.extras.get("RPC_SOURCE");
			if(!TextUtils.isEmpty(rpcSource)){
				MonitorUtil.putField(transportContext.getMonitorLog(), "RPC_SOURCE", rpcSource);
			}
		}
	}
	private void putResponseHeaderMonitor(){
		// GW_RS is written only when the response carries a non-empty Result-Status header.
		if(httpResponse == null){
			return;
		}
		try{
			// 获取Result-Status header
			String resultStatus = "";
			Header statusHeader = httpResponse.getFirstHeader("Result-Status");
			if(statusHeader != null){
				resultStatus = statusHeader.getValue();
			}
			if(!TextUtils.isEmpty(resultStatus)){
				MonitorUtil.putField(transportContext.getMonitorLog(), "GW_RS", resultStatus);
			}
		}catch(Throwable e){
			LogUtil.verbose("HttpWorker", "[putMonitorLogOfResponseHeader] Exception = " + e.toString());
		}
	}
	private void putUserErrorCode(){
		// A user error code is derived only when ERROR is set and U_ERR_CODE is not. Canceled
		// requests give DEFAULT_CANCELED; others give GENERAL, or LOGIN_REFRESH_FAILED when the
		// error text contains the login-refresh message.
		String errorCode = MonitorUtil.getField(transportContext.getMonitorLog(), "ERROR");
		if(TextUtils.isEmpty(errorCode)){
			return;
		}
		String uErrCode = MonitorUtil.getField(transportContext.getMonitorLog(), "U_ERR_CODE");
		if(TextUtils.isEmpty(uErrCode)){
			if(httpUrlRequest.isCanceled()){
				uErrCode = ErrorCode.Category.DEFAULT + "_" + ErrorCode.Reason.CANCELED;
			}else{
				uErrCode = ErrorCode.Category.DEFAULT + "_" + ErrorCode.Reason.GENERAL;
				if(errorCode.contains("Login refresh check don't pass")){
					uErrCode = ErrorCode.Category.DEFAULT + "_" + ErrorCode.Reason.LOGIN_REFRESH_FAILED;
				}
			}	
			MonitorUtil.putField(transportContext.getMonitorLog(), "U_ERR_CODE", uErrCode);
		}
	}
	/**
	 * Retryable2 "1" adds the operation to the retryable set and "0" adds it to the non-retryable
	 * set; any other value is ignored.
	 */
	private void processRetryHeader(HttpResponse response){
		try{
			Header retryHeader = response.getFirstHeader("Retryable2");
			if(retryHeader == null){
				return;
			}
			String retryable = retryHeader.getValue();
			LogUtil.debug("HttpWorker", "response header [retryable] = " + retryable);
			String operationType = getRpcIdOperation();
			if(TextUtils.isEmpty(operationType)){
				LogUtil.debug("HttpWorker", "operationType is null,not rpc");
				return;
			}
			if(TextUtils.equals(retryable, "1")){
				markRetryable(operationType);
			}else if(TextUtils.equals(retryable, "0")){
				markNonRetryable(operationType);
			}
		}catch(Throwable e){
			LogUtil.error("HttpWorker", "processRetry ", e);
		}
	} 
	/**
	 * The raw header value is cached under appKey_operation, the key addRpcProtocolHeaders looks
	 * up. AppId is read from the request's underlying HttpUriRequest.
	 */
	private void processRpcServerAttr(HttpUrlRequest httpRequest, HttpResponse response){
		try{
			if(TextUtils.isEmpty(getRpcIdOperation())){
				return;
			}
			Header rpcAttrHeader = response.getFirstHeader("x-mgs-rpc-attr");
			if(rpcAttrHeader == null){
				return;
			}
			String rpcAttrVal = rpcAttrHeader.getValue();
			if(TextUtils.isEmpty(rpcAttrVal)){
				return;
			}
			Header appKeyHeader = httpRequest.getHttpUriRequest().getFirstHeader("AppId");
			String appKey = appKeyHeader.getValue();
			String cachedKey = appKey + "_" + getRpcIdOperation();
			
			RpcAttrCache.getInstance().put(cachedKey, rpcAttrVal);
		}catch(Throwable e){
			LogUtil.warn("HttpWorker", "processRpcServerAttr ex=" + e.toString());
		}
	}
	
    /**
     * A missing gwType header is logged as "-", so the monitor field is set on every 200 RPC
     * response.
     */
    private void processGwType(HttpResponse response){
        try{
            Header gwTypeHeader = response.getFirstHeader("gwType");
            if(gwTypeHeader == null){
                MonitorUtil.putField(transportContext.getMonitorLog(), "gwType", "-");
                return;
            }
            String gwType = gwTypeHeader.getValue();
            LogUtil.debug("HttpWorker", "response header [gwType] = " + gwType);
            MonitorUtil.putField(transportContext.getMonitorLog(), "gwType", gwType);
        }catch(Throwable e){
			LogUtil.warn("HttpWorker", "processGwType ex= " + e.toString());
        }
    }


	/**
     * 将api加入可重试集合
     * @param api
     */
    private static void markRetryable(String api){
        try{
            RetryManager.getInstance().addRetryable(api);
        }catch(Throwable e){
            LogUtil.printError("HttpWorker", e);
        }
    }
    /**
     * 将api加入不可重试集合
     * @param api
     */
    private static void markNonRetryable(String api){
        try{
            RetryManager.getInstance().addNonRetryable(api);
        }catch(Throwable e){
            LogUtil.printError("HttpWorker", e);
        }
    }
	/**
	 * 判断当前接口是否在配置的走spdy接口列表中
	 */
	private boolean isInSpdyRpcList(){
		// The list is comma-separated and matched exactly, without trimming. Example: "a.b, c.d"
		// does not match "c.d" because of the leading space.
		String spdyRpcListStr = ConfigService.getInstance().getStringValue(ConfigKey.GO_SPDY_APIS);
		if(TextUtils.isEmpty(spdyRpcListStr)){
			return false;
		}
		String rpcName = getRpcIdOperation();
		String[] spdyRpcList = spdyRpcListStr.split(",");
		for(String item : spdyRpcList){
			if(TextUtils.equals(item, rpcName)){
				return true;
			}
		}
		return false;
	}
}
