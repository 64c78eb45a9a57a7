package com.jalvedex.http;

import com.jalvedex.base.EngineManager;
import com.jalvedex.base.GameConstants;
import com.jalvedex.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET of url. The delegate is called on the thread that ran the request, never the UI thread.
 */
public class URLRequest {

  public static interface RequestDelegate {
    public void requestFailed(URLRequest request, int errorCode);

    public void requestFinished(URLRequest request);
  }

  protected URL url;
  private RequestDelegate delegate;
  private byte[] data;

  public void setDelegate(RequestDelegate delegate) {
    this.delegate = delegate;
  }

  public byte[] getData() {
    return data;
  }

  /**
   * Runs on a dispatcher thread when async, else on the calling thread.
   */
  public void start(boolean async) {
    if (async) {
      EngineManager.getDispatcher().dispatch(new Runnable() {
        public void run() {
          load();
        }
      });
    } else {
      load();
    }
  }

  /**
   * HTTP 200 keeps the body and finishes; any other status, or -1 when no answer came, fails.
   */
  private void load() {
    // Stays -1 when the connection throws before a status arrives, such as on a timeout.
    int code = -1;
    try {
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(GameConstants.K_HTTP_CONNECTION_TIMEOUT);
      conn.setReadTimeout(GameConstants.K_HTTP_CONNECTION_TIMEOUT);
      try {
        code = conn.getResponseCode();
        if (code == HttpURLConnection.HTTP_OK) {
          InputStream in = conn.getInputStream();
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] buf = new byte[4096];
          for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
          }
          in.close();
          // Set only after the whole body is read, so a read that throws leaves data null.
          data = out.toByteArray();
        }
      } finally {
        conn.disconnect();
      }
    } catch (Exception e) {
      LogUtils.w("request failed: " + url + ", " + e);
    }
    // Without a delegate the result is kept only in data.
    if (delegate == null) return;
    // data decides the outcome, so a 200 whose body fails partway counts as failed with code 200.
    if (data != null) {
      delegate.requestFinished(this);
    } else {
      delegate.requestFailed(this, code);
    }
  }
}
