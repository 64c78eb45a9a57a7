package com.jalvedex.base;

/**
 * Sends purchase verification requests to the game's server.
 */
public abstract class PPYIABInterfaceBase {

  public static interface IABDelegate {
    public void onIABFinished(boolean success, String rid, String response);
  }

  private static PPYIABInterfaceBase instance;

  /**
   * Makes the single PPYIABInterface on first use; synchronized so two threads cannot each create
   * one.
   */
  public static synchronized PPYIABInterfaceBase getInstance() {
    if (instance == null) {
      instance = new PPYIABInterface();
    }
    return instance;
  }

  public abstract void purchaseRequest(String url, String message, IABDelegate del);
}
