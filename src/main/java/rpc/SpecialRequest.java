/*
 * HTTP request with a flag that, when set, makes RpcHttpWorker disable connection reuse and use
 * SpecialHttpExecutor.
 */
package rpc;

import http.HttpUrlRequest;

public class SpecialRequest extends HttpUrlRequest {
    private boolean specialFlag;
	public SpecialRequest(String url) {
		super(url);
	}

	public boolean getSpecialFlag(){
        return this.specialFlag;
    }
    public void setSpecialFlag(boolean specialFlag){
        this.specialFlag = specialFlag;
    }

}
