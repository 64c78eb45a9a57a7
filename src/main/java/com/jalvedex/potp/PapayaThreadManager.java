/*
 * Owns at most one PapayaThread and routes between it and the rest of the app. Callers register a
 * CmdHandler per command id and PotpConnectionDelegate listeners. The thread calls dispatchCmd for
 * each decoded command and fireConnectionLost or fireConnectionEstablished on state changes.
 * start() and close() bracket a thread's life, and the background flag, which the thread reads
 * after each failed reconnect, decides whether reconnect waits grow.
 */
package com.jalvedex.potp;

import com.jalvedex.base.BaseConfig;
import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PapayaThreadManager {

  private static final int DISCONNECT_INTERVAL = 180 * 1000;
  private PapayaThread papaya;
  /**
   * Starts true, so failed reconnects back off until runInBackground(false) is called.
   */
  boolean inbackground = true;

  public boolean isRunning() {
    return papaya != null && !papaya.needquit;
  }

  /**
   * Does nothing while a thread exists, so host and port of a repeated call are ignored until
   * close() clears the field.
   */
  public void start(String host, int port) {
    if (papaya == null) {
      papaya = new PapayaThread(this, host, port);
      papaya.start();
    }
  }

  /**
   * Delegates are cleared first, so tearing down the connection notifies none of them. needquit
   * stops the loop after its current pass, and resetting the field lets start() create a new
   * thread.
   */
  public void close() {
	  synchronized (connectionDelegates) {
		  connectionDelegates.clear();
	  }
    if (papaya != null) {
      papaya.needquit = true;
    }
    if (papaya != null && papaya.con != null) {
      papaya.con.close();
      papaya.con = null;
    }
    papaya = null;
  }

  public void send(int cmd, Object... args) {
    if (papaya != null) {
      papaya.send(cmd, args);
    }
  }

  public void send(List o) {
    if (papaya != null) {
      papaya.send(o);
    }
  }

  /*
   * begin cmd handle system.  
   */
  public static interface CmdHandler {
    public void handleServerResponse(Vector<Object> s);
  }

  /*
   * Delegates are kept in a WeakArrayList.
   */
  public static interface PotpConnectionDelegate {
    public void onConnectionLost();
    public void onConnectionEstablished();
  }
  private final HashMap<Integer, CmdHandler> cmdHandlerMap = new HashMap<Integer, CmdHandler>(100);
  private final WeakArrayList<PotpConnectionDelegate> connectionDelegates = new WeakArrayList<PotpConnectionDelegate>(8);
  
  /**
   * One handler per id: a later registration for the same id replaces the earlier one, with a
   * warning only on development builds.
   */
  public void registerCmds(CmdHandler handler, Integer... cmds) {
	  synchronized (cmdHandlerMap) {
		  for(int i=0;i<cmds.length;++i) {
			  Integer cmd = cmds[i];
			  if (BaseConfig.DEV_BUILD && cmdHandlerMap.containsKey(cmd)) {
				  LogUtils.w("duplicate cmd " + cmd + ", old handler " + cmdHandlerMap.get(cmd) + 
						  ", new handler " + handler);
			  }
			  cmdHandlerMap.put(cmd, handler);
		  }
	  }
  }
  
  public void unregisterCmd(CmdHandler handler,Integer... cmds){
		synchronized (cmdHandlerMap) {
			// Without ids, every mapping to this handler is removed, iterating over a copy of the
			// keys so removal does not disturb the key set. With ids, an id is removed only if it
			// still maps to this same handler object, so an id taken over by another handler
			// stays.
			if(cmds.length==0){
				for (int i : new ArrayList<Integer>(cmdHandlerMap.keySet())) {
					if(cmdHandlerMap.get(i)==handler){
						cmdHandlerMap.remove(i);
					}				
				}				
			} else{
				for(int i=0;i<cmds.length;++i) {
					Integer cmd = cmds[i];
					if(cmdHandlerMap.get(cmd)==handler) {
						cmdHandlerMap.remove(cmd);
					}
				}				
			}
		}
	   
   }
  
  /**
   * Null is ignored, and a delegate already in the list is not added twice, so it gets one
   * callback per event.
   */
  public void addConnectionDelegate(PotpConnectionDelegate delegate) {
	  if (delegate != null) {
		  synchronized (connectionDelegates) {
			  if (!connectionDelegates.contains(delegate)) {
				  connectionDelegates.add(delegate);
			  }
		  }
	  }
  }
  
  public void removeConnectionDelegate(PotpConnectionDelegate delegate) {
	  if (delegate != null) {
		  synchronized (connectionDelegates) {
			  connectionDelegates.remove(delegate);
		  }
	  }
  }
  
  /**
   * Restores the thread's retry wait to its 3000 ms default without touching the connection.
   */
  public void resetInterval() {
	  if(papaya!=null) {
		  papaya.resetConnectInterval();
	  }
  }

  public boolean dispatchCmd(int cmd, Vector s) {
	  CmdHandler handler;
	  synchronized (cmdHandlerMap) {
		  handler = cmdHandlerMap.get(cmd);
	  }
	  // The handler runs outside the map lock on the PapayaThread thread, so it may register or
	  // unregister commands itself; false tells the thread that no handler owned this id.
	  if (handler != null) {
		  handler.handleServerResponse(s);
		  return true;
	  }
	  return false;
	}
  
  /**
   * Callbacks run while the delegate lock is held, and null entries are skipped.
   */
  public void fireConnectionLost() {
	  synchronized (connectionDelegates) {
		  for(int i=0,size=connectionDelegates.size();i<size;++i) {
			  PotpConnectionDelegate d = connectionDelegates.get(i);
			  if (d != null) {
				  d.onConnectionLost();
			  }
		  }
	  }
  }
  
  public void fireConnectionEstablished() {
	  synchronized (connectionDelegates) {
		  for(int i=0,size=connectionDelegates.size();i<size;++i) {
			  PotpConnectionDelegate d = connectionDelegates.get(i);
			  if (d != null) {
				  d.onConnectionEstablished();
			  }
		  }
	  }
  }

	/**
	 * True makes each failed reconnect lengthen the next wait.
	 */
	public void runInBackground(boolean b) {
		LogUtils.d("papaya thread run model: " + b);
		this.inbackground = b;
	}

	public boolean isBackground() {
		return inbackground;
	}

	public boolean isConnected() {
		return isRunning() ? papaya.isConnected():false;
	}
}
