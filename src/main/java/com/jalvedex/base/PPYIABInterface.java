package com.jalvedex.base;

import com.jalvedex.game.GameUtils;
import com.jalvedex.game.external.SplashActivity;
import com.jalvedex.http.URLRequest;
import com.jalvedex.utils.IOUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Each purchase result goes back to the delegate passed with its own request.
 */
public class PPYIABInterface extends PPYIABInterfaceBase implements URLRequest.RequestDelegate {
  public void purchaseRequest(String url, String message, IABDelegate del) {
    IABRequest request = new IABRequest(url, message, del);
    request.setDelegate(this);
    request.start(true);
  }

  public void requestFailed(URLRequest failRequest, int errorCode) {
    IABRequest request = (IABRequest) failRequest;
    // The error code is dropped; a failure reports only false with a null payload.
    if (request.delegate != null)
      request.delegate.onIABFinished(false, request.requestId, null);
  }

  public void requestFinished(URLRequest finishedRequest) {
    IABRequest request = (IABRequest) finishedRequest;
    if (request.delegate != null)
      request.delegate.onIABFinished(true, request.requestId, IOUtils.decodeData(request.getData(), "UTF-8"));
  }
  
  public class IABRequest extends URLRequest {
    public String requestId;

    public IABDelegate delegate;

    public IABRequest(@NonNull String url, String rid, IABDelegate del) {
      // The url is resolved against SplashActivity.SERVER_HOST. The message from purchaseRequest
      // becomes the requestId that is echoed back.
      this.url = GameUtils.url(url, SplashActivity.SERVER_HOST);
      requestId = rid;
      delegate = del;
    }
  }
}
