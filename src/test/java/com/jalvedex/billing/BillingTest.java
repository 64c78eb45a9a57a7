package com.jalvedex.billing;

import static com.jalvedex.EngineFixture.start;
import static com.jalvedex.EngineFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.jalvedex.EngineFixture;
import com.jalvedex.amazon.AmazonIAPData;
import com.jalvedex.base.EngineManager;
import com.jalvedex.billing3.IabHelper;
import com.jalvedex.game.external.SplashActivity;
import com.jalvedex.server.GameServer;
import com.jalvedex.utils.IOUtils;
import com.sun.net.httpserver.HttpServer;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
  private static final String NOT_ALLOWED = "You are not allowed to make payments!";
  private GameServer server;
  private HttpServer refusing;
  private final BlockingQueue<List<Object>> results = new LinkedBlockingQueue<>();
  /**
   * Each callback is stored as one list (ok, id, data, payload), so a test can compare a whole
   * call in one assertion.
   */
  private final PPYBilling15.BillingDelegate delegate = (ok, id, data, payload) -> results.add(Arrays.asList(ok, id, data, payload));

  @After
  public void tearDown() {
    EngineFixture.reset();
    if (server != null) server.stop();
    if (refusing != null) refusing.stop(0);
  }

  private SplashActivity startWithServer() throws Exception {
    server = GameServer.start(0, 0);
    SplashActivity activity = start();
    SplashActivity.SERVER_HOST = host(server.httpPort());
    return activity;
  }

  private static String host(int port) {
    // The path ends in /social/, the same context the refusing server listens on, so either server
    // can stand behind SERVER_HOST.
    return "http://localhost:" + port + "/social/";
  }

  private List<Object> result() throws InterruptedException {
    // Waits up to 10 seconds for an asynchronous callback, and fails instead of blocking when none
    // arrives.
    List<Object> r = results.poll(10, TimeUnit.SECONDS);
    assertNotNull("no billing result", r);
    return r;
  }

  @Test
  public void managerPicksBillingBySourceOnce() {
    Context ctx = RuntimeEnvironment.getApplication();
    PPYBillingManager.initialize(ctx);
    PPYBilling15 google = PPYBillingManager.getBilling();
    assertTrue(google instanceof PPYBilling);
    // A second initialize keeps the first instance, whatever SOURCE says by then.
    PPYBillingManager.SOURCE = "amazon";
    PPYBillingManager.initialize(ctx);
    assertSame(google, PPYBillingManager.getBilling());

    google.register(delegate);
    PPYBillingManager.destroy();
    assertNull(PPYBillingManager.getBilling());
    // Once destroyed, the old instance tells nobody about a purchase, not even a delegate that is
    // both registered and passed in.
    google.purchase(null, delegate, "gems", null);
    assertTrue(results.isEmpty());

    PPYBillingManager.initialize(ctx);
    // After destroy, initialize picks again: with SOURCE still "amazon" it gives a plain
    // PPYBilling15.
    assertEquals(PPYBilling15.class, PPYBillingManager.getBilling().getClass());
  }

  @Test
  public void unpaidStoreRefusesPurchase() {
    SplashActivity activity = start();
    PPYBilling15 billing = PPYBillingManager.getBilling();
    // Without setStoreAvailable(true) the store is unavailable, so the refusal comes back at once,
    // with a null payload.
    assertFalse(billing.billingSupported());
    billing.register(delegate);
    billing.purchase(activity, delegate, "gems_10", "user-7");
    assertEquals(Arrays.asList(false, "gems_10", NOT_ALLOWED, null), results.poll());
  }

  @Test
  public void paidPurchaseIsVerifiedConsumedAndReported() throws Exception {
    IabHelper.setStoreAvailable(true);
    SplashActivity activity = startWithServer();
    PPYBilling15 billing = PPYBillingManager.getBilling();
    assertTrue(billing.billingSupported());
    billing.purchase(activity, delegate, "gems_10", "user-7");
    List<Object> r = result();
    assertEquals(Arrays.asList(true, "gems_10"), r.subList(0, 2));
    // On success the data field holds the order id, and the caller's payload comes back unchanged.
    assertTrue(((String) r.get(2)).startsWith("GPA."));
    assertEquals("user-7", r.get(3));
  }

  /** A verification server that refuses every order with status -2. */
  private String startRefusingServer() throws Exception {
    refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    refusing.createContext("/social/", ex -> {
      try {
        // The first two characters of the raw query come before the encrypted request, which is
        // URL-encoded.
        String x = IOUtils.decrypt(URLDecoder.decode(ex.getRequestURI().getRawQuery().substring(2), "UTF-8"));
        // The request's "data" field is itself a JSON string that holds the orderId.
        String order = new JSONObject(new JSONObject(x).getString("data")).getString("orderId");
        byte[] b = IOUtils.encrypt(new JSONObject().put("status", -2).put("orderId", order)
            .put("error", "order refused").toString()).getBytes("UTF-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
      } catch (Exception e) {
        // Any request it cannot read gets a 500 with no body (-1).
        ex.sendResponseHeaders(500, -1);
      }
      ex.close();
    });
    refusing.start();
    return host(refusing.getAddress().getPort());
  }

  @Test
  public void failedVerificationsAreReportedAndRetriedAtSetup() throws Exception {
    IabHelper.setStoreAvailable(true);
    SplashActivity activity = startWithServer();
    PPYBilling15 billing = PPYBillingManager.getBilling();
    billing.register(delegate);

    // The refusal is reported with the server's error text and the caller's payload.
    SplashActivity.SERVER_HOST = startRefusingServer();
    billing.purchase(activity, delegate, "gems_10", "user-1");
    assertEquals(Arrays.asList(false, "gems_10", "order refused", "user-1"), result());

    // SERVER_HOST points at a stopped server, so verification cannot connect; this failure carries
    // an empty id, a fixed message and no payload.
    server.stop();
    SplashActivity.SERVER_HOST = host(server.httpPort());
    billing.purchase(activity, delegate, "gems_20", "user-2");
    assertEquals(Arrays.asList(false, "", "Transaction error", null), result());

    // a new start finds both purchases owned and unconsumed, and the server is back
    server = GameServer.start(0, 0);
    SplashActivity.SERVER_HOST = host(server.httpPort());
    // Destroying and initializing again runs setup once more; setup must find both unconsumed
    // purchases and verify them against the restarted server.
    PPYBillingManager.destroy();
    PPYBillingManager.initialize(activity);
    PPYBillingManager.getBilling().register(delegate);
    // Runs the work that setup posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
    Map<Object, Object> payloads = new HashMap<>();
    // The two results may come in either order, so they are matched by product id.
    for (int i = 0; i < 2; i++) {
      List<Object> r = result();
      assertEquals(true, r.get(0));
      payloads.put(r.get(1), r.get(3));
    }
    assertEquals(Map.of("gems_10", "user-1", "gems_20", "user-2"), payloads);
  }

  private static List<String> logs(String tag, String start) {
    return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m.startsWith(start))
        .collect(Collectors.toList());
  }

  @Test
  public void amazonPurchaseIsStoredVerifiedAndDeleted() throws Exception {
    PPYBillingManager.SOURCE = "amazon";
    SplashActivity activity = startWithServer();
    // The 77 here is the id that the stored row carries and that PPYPurchaseDatabase(77) opens.
    EngineManager.loginSuccess(new JSONArray("[0, 77, \"key\", 0, \"nick\"]"));
    PPYBilling15 billing = PPYBillingManager.getBilling();

    // Made before setPaid(true): this purchase must not be stored, so exactly one insert is
    // expected.
    billing.purchase(activity, delegate, "coins_5", null);
    shadowOf(Looper.getMainLooper()).idle();
    PurchasingManager.setPaid(true);
    billing.purchase(activity, delegate, "coins_50", null);
    waitFor(() -> !logs("Amazon-IAP", "delete from").isEmpty());

    List<String> inserts = logs("amazon", "insert into table values(");
    assertEquals(1, inserts.size());
    // The key is logged masked as ***.
    assertTrue(inserts.get(0).contains(",77,***,coins_50,"));
    // "insert into table values(" is 25 characters, so the request id is the first value, up to
    // the first comma.
    String requestId = inserts.get(0).substring(25, inserts.get(0).indexOf(','));
    assertTrue(logs("Amazon-IAP", "delete from").get(0).endsWith("requestid = '" + requestId + "'"));
    PPYPurchaseDatabase db = new PPYPurchaseDatabase(77);
    assertEquals(0, db.getAmazonFromDB().length);
    db.close();
  }

  @Test
  public void storedAmazonPurchasesAreResentAtLogin() throws Exception {
    PPYBillingManager.SOURCE = "amazon";
    startWithServer();
    // Rows stored before login must all be sent and deleted once login succeeds.
    PPYPurchaseDatabase db = new PPYPurchaseDatabase(77);
    for (String rid : new String[] {"r-1", "r-2"}) {
      AmazonIAPData d = new AmazonIAPData();
      d.setRequestID(rid);
      d.setSKU("coins_" + rid);
      d.setToken("t-" + rid);
      db.insertPurchase(d);
    }
    AmazonIAPData[] stored = db.getAmazonFromDB();
    assertEquals(new HashSet<>(Arrays.asList("r-1:coins_r-1:t-r-1", "r-2:coins_r-2:t-r-2")),
        Arrays.stream(stored).map(d -> d.getRequestID() + ":" + d.getSKU() + ":" + d.getToken())
            .collect(Collectors.toSet()));

    EngineManager.loginSuccess(new JSONArray("[0, 77, \"key\", 0, \"nick\"]"));
    waitFor(() -> db.getAmazonFromDB().length == 0);
    db.close();
  }

  /**
   * Registering in a separate method leaves the weak reference as the only one once this returns.
   * Registration must hold delegates weakly, or the probe never clears.
   */
  private WeakReference<Object> registerShortLived(PPYBilling15 billing) {
    PPYBilling15.BillingDelegate gone = (ok, id, data, payload) -> results.add(Arrays.asList("gone"));
    billing.register(gone);
    return new WeakReference<>(gone);
  }

  @Test
  public void onlyLiveRegisteredDelegatesAreTold() {
    SplashActivity activity = start();
    PPYBilling15 billing = PPYBillingManager.getBilling();
    PPYBilling15.BillingDelegate other = (ok, id, data, payload) -> results.add(Arrays.asList("other"));
    billing.register(delegate);
    // Registered twice, yet the single expected result shows it is told only once.
    billing.register(delegate);
    billing.register(other);
    billing.unregister(other);
    WeakReference<Object> probe = registerShortLived(billing);
    // System.gc() is only a request, so it is repeated until the probe clears, up to 50 times.
    for (int i = 0; i < 50 && probe.get() != null; i++) {
      System.gc();
    }
    assertNull(probe.get());

    // Only the one live registered delegate may answer: not the duplicate registration, the
    // unregistered one or the collected one.
    billing.purchase(activity, null, "gems", null);
    assertEquals(Arrays.asList(Arrays.asList(false, "gems", NOT_ALLOWED, null)), Arrays.asList(results.toArray()));
  }

  @Test
  public void billingDatabaseKeepsOneRowPerSecret() {
    start();
    PPYBillingDatabase db = new PPYBillingDatabase(5);
    db.insertPurchase(new PPYPurchases("verify?a", 1L));
    db.insertPurchase(new PPYPurchases("verify?b", 2L));
    // Same secret as the first row: its param is replaced, so there is still one row per secret.
    db.insertPurchase(new PPYPurchases("verify?a2", 1L));
    assertEquals(Map.of(1L, "verify?a2", 2L, "verify?b"), rows(db));
    assertTrue(db.deletePurchase(1L));
    assertEquals(Map.of(2L, "verify?b"), rows(db));
    db.close();
  }

  private static Map<Long, String> rows(PPYBillingDatabase db) {
    // toMap throws on a duplicate key, so two rows with one secret would fail here too.
    return Arrays.stream(db.getPurchaseList()).collect(Collectors.toMap(PPYPurchases::getSecret, PPYPurchases::getParam));
  }
}
