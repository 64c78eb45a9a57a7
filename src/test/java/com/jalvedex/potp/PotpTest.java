package com.jalvedex.potp;

import static com.jalvedex.EngineFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jalvedex.EngineFixture;
import com.jalvedex.base.EngineManager;
import com.jalvedex.game.GameUtils;
import com.jalvedex.server.GameServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PotpTest {
  private GameServer server;
  private final BlockingQueue<Vector<Object>> received = new LinkedBlockingQueue<>();
  private final BlockingQueue<Vector<Object>> marks = new LinkedBlockingQueue<>();
  private final PapayaThreadManager.CmdHandler handler = received::add;
  private final PapayaThreadManager.CmdHandler marker = marks::add;
  private final AtomicInteger established = new AtomicInteger();
  private final AtomicInteger lost = new AtomicInteger();
  private final PapayaThreadManager.PotpConnectionDelegate delegate =
      new PapayaThreadManager.PotpConnectionDelegate() {
        public void onConnectionLost() {
          lost.incrementAndGet();
        }

        public void onConnectionEstablished() {
          established.incrementAndGet();
        }
      };

  @After
  public void tearDown() {
    EngineFixture.reset();
    // These intervals are static and the reconnect test lowers them, so they are put back for
    // later tests.
    PapayaThread.defaultInterval = 3000;
    PapayaThread.maxInterval = 30000;
    if (server != null) server.stop();
  }

  private static Object roundTrip(Object o) {
    byte[] b = PotpUtils.dumps(o);
    // dumplen must predict exactly the number of bytes that dumps writes.
    assertEquals(String.valueOf(o), PotpUtils.dumplen(o), b.length);
    return PotpUtils.loads(b);
  }

  @Test
  public void wireFormatRoundTrips() {
    HashMap<Object, Object> map = new HashMap<>();
    map.put("gems", 70000);
    map.put(2, new Vector<>(Arrays.asList("x", null)));
    Vector<Object> big = new Vector<>();
    for (int i = 0; i < 300; i++) big.add(i);
    // -129 and 70000 lie just outside the signed 8-bit and unsigned 16-bit ranges. The extremes
    // and the non-ASCII string cover the widest cases.
    List<Object> values = Arrays.asList(null, 5, -129, 70000, Integer.MIN_VALUE, "ab\u00e9\u4e2d",
        Long.MIN_VALUE, map, big, new Vector<>(Arrays.asList(1, "two", Long.valueOf(3))));
    for (Object o : values) {
      assertEquals(o, roundTrip(o));
    }
    for (int n : new int[] {3, 300, 70000}) {
      byte[] b = new byte[n];
      // A non-zero last byte makes a shortened body show up.
      b[n - 1] = 7;
      assertArrayEquals(b, (byte[]) roundTrip(b));
    }
    assertArrayEquals(new int[] {-1, 0, 1 << 30}, (int[]) roundTrip(new int[] {-1, 0, 1 << 30}));
    // A null element comes back as an empty string.
    assertArrayEquals(new String[] {"a", "", "bc"}, (String[]) roundTrip(new String[] {"a", null, "bc"}));
  }

  @Test
  public void lengthPastTheInputIsRefused() {
    // each value with its body cut off after the tag and length
    Object[][] cases = {{new Vector<>(Arrays.asList(1, 2)), 2}, {new byte[300], 3}, {new int[] {1}, 3},
        {"abc", 3}, {new String[] {"a"}, 3}, {new HashMap<>(Map.of(1, 2)), 2}};
    for (Object[] c : cases) {
      // Cut to c[1] bytes, the tag and length stay but the body is gone; loads must refuse rather
      // than read past the end.
      byte[] b = Arrays.copyOf(PotpUtils.dumps(c[0]), (Integer) c[1]);
      assertThrows(String.valueOf(c[0]), IllegalArgumentException.class, () -> PotpUtils.loads(b));
    }
    // A length field of all ones claims far more than the four bytes that follow.
    assertThrows(IllegalArgumentException.class,
        () -> PotpUtils.loads(new byte[] {8, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff}));
  }

  @Test
  public void sendsFromTwoThreadsKeepEachHeaderBeforeItsBody() throws Exception {
    vSocketConnector con = (vSocketConnector) vConnector.getConnector(0, null);
    // Two threads send at once. Each send adds a header and then its body, so 2 x 20000 x 2 =
    // 80000 entries. The pairs line up only if no send splits another.
    Thread keepalives = new Thread(() -> {
      for (int i = 0; i < 20000; i++) con.send(new Vector<>(Arrays.asList(9999)));
    });
    keepalives.start();
    for (int i = 0; i < 20000; i++) con.send(new Vector<>(Arrays.asList(10, "gems", 70000)));
    keepalives.join();
    assertEquals(80000, con.sendbuffer.size());
    for (int i = 0; i < con.sendbuffer.size(); i += 2) {
      byte[] head = con.sendbuffer.get(i), body = con.sendbuffer.get(i + 1);
      assertEquals(body.length, GameUtils.readInt(head, 0));
      assertTrue(PotpUtils.loads(body) instanceof Vector);
    }
  }

  private PapayaThreadManager connect() throws Exception {
    server = GameServer.start(0, 0);
    PapayaThreadManager papaya = EngineManager.papaya();
    papaya.addConnectionDelegate(delegate);
    // Added twice; each connection is still counted as one call in the waits below.
    papaya.addConnectionDelegate(delegate);
    papaya.start("localhost", server.potpPort());
    waitFor(() -> established.get() == 1);
    return papaya;
  }

  /** Sends cmd, then a marked command, and gives what reached the handler before the mark. */
  private Vector<Object> sendAndMark(PapayaThreadManager papaya, int cmd, Object... args) throws Exception {
    papaya.send(cmd, args);
    // Relies on commands coming back in send order: once 99 reaches the marker, any reply to cmd
    // is already queued, and poll() returns null if none came.
    papaya.send(99);
    assertEquals(99, marks.poll(10, TimeUnit.SECONDS).get(0));
    return received.poll();
  }

  private static PapayaThread papayaThread() {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t instanceof PapayaThread && t.isAlive()) return (PapayaThread) t;
    }
    return null;
  }

  @Test
  public void commandsComeBackToTheirHandlers() throws Exception {
    PapayaThreadManager papaya = connect();
    assertTrue(papaya.isConnected());
    papaya.registerCmds(handler, 10, 11);
    papaya.registerCmds(marker, 99);

    assertEquals(Arrays.asList(10, "gems", 70000, Long.valueOf(5)), sendAndMark(papaya, 10, "gems", 70000, 5L));
    assertNull(sendAndMark(papaya, 12, "nobody"));
    // Removes only command 10. The call without commands below removes all of them.
    papaya.unregisterCmd(handler, 10);
    assertNull(sendAndMark(papaya, 10));
    assertEquals(11, sendAndMark(papaya, 11).get(0));
    papaya.unregisterCmd(handler);
    assertNull(sendAndMark(papaya, 11));

    PapayaThread thread = papayaThread();
    papaya.close();
    thread.join(5000);
    assertFalse(thread.isAlive());
    assertFalse(papaya.isRunning());
    // A deliberate close is not reported as a lost connection.
    assertEquals(0, lost.get());
  }

  @Test
  public void reconnectsAfterLossWithAGrowingWait() throws Exception {
    PapayaThread.defaultInterval = 200;
    PapayaThread.maxInterval = 2200;
    PapayaThreadManager papaya = connect();
    PapayaThread thread = papayaThread();
    int port = server.potpPort();

    // In the foreground the wait stays at defaultInterval however often connecting fails; in the
    // background it grows until it reaches maxInterval.
    papaya.runInBackground(false);
    server.stop();
    waitFor(() -> lost.get() >= 3);
    assertEquals(200, thread.connectInterval);

    papaya.runInBackground(true);
    waitFor(() -> thread.connectInterval == 2200);
    assertTrue(thread.isAlive());

    // Restarted on the same port, so the thread can reconnect to the address it already has.
    server = GameServer.start(port, 0);
    waitFor(() -> established.get() == 2);
    // the wait is reset just after the connector reports the connection
    waitFor(() -> thread.connectInterval == 200);
    assertTrue(papaya.isConnected());
  }
}
