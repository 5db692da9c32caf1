/*
 * Runs Api calls against a JDK HttpServer bound to the loopback address, on the port of
 * BuildConfig.API_URL_PROD. The server records each Authorization header and picks its reply from
 * the path's ending. drop closes without answering, slow blocks on the release latch, bad returns
 * 400 with a JSON message, empty returns 204, and any other path returns 200 with totalCount 3.
 * The callbacks append to results, and await pumps the main looper until the wanted count is
 * reached, because results arrive on the main looper.
 */
package com.selreto.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.selreto.api.model.OAuthResult;
import com.selreto.api.model.ObjectListResult;
import com.selreto.client.BuildConfig;
import com.selreto.util.EnvironmentManager;
import com.selreto.util.MoshiInitializer;
import com.selreto.util.OAuthManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Api against a small server on the loopback port that BuildConfig names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiTest {

  /**
   * The server lives for the whole class. authorizations is appended to from server threads, hence
   * the synchronized block. release holds slow requests until it is counted down.
   */
  private static HttpServer server;
  private static final List<String> authorizations = new ArrayList<>();
  private static CountDownLatch release;

  /**
   * Filled by the callbacks on the main looper, and read by await.
   */
  private final List<Api.Result<?>> results = new ArrayList<>();
  private OAuthManager oauth;
  private Api api;

  @BeforeClass
  public static void startServer() throws Exception {
    // A backlog of 0 leaves the queue length to the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HttpUrl.get(BuildConfig.API_URL_PROD).port()), 0);
    server.createContext("/", exchange -> {
      synchronized (authorizations) {
        // String.valueOf turns a missing header into the text "null", which
        // tokenHeaderPresentAndAbsent compares against.
        authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
      }
      String path = exchange.getRequestURI().getPath();
      if (path.endsWith("/drop")) {
        // Closing before sendResponseHeaders ends the exchange with no response, so the client
        // gets an exception and no response object.
        exchange.close();
        return;
      }
      if (path.endsWith("/slow")) {
        try {
          // Waits at most 5 seconds, then answers normally whether or not the latch was counted
          // down.
          release.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
      }
      boolean bad = path.endsWith("/bad");
      byte[] body = (bad ? "{\"userMessage\":\"Nope\"}" : path.endsWith("/empty") ? "" : "{\"totalCount\":3}").getBytes("UTF-8");
      // A length of -1 tells HttpServer there is no body, as a 204 needs. The default body
      // {"totalCount":3} is 16 bytes, sent with 200.
      exchange.sendResponseHeaders(bad ? 400 : body.length == 0 ? 204 : 200, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  @Before
  public void setUp() {
    Application app = RuntimeEnvironment.getApplication();
    oauth = new OAuthManager(PreferenceManager.getDefaultSharedPreferences(app));
    api = new Api(new OkHttpClient(), oauth, MoshiInitializer.init(), new EnvironmentManager(app));
    // The static lists outlive each test, so they are reset here. A zero-count latch lets slow
    // requests pass at once.
    authorizations.clear();
    release = new CountDownLatch(0);
  }

  private class Page extends Api.Callback<ObjectListResult> {
    @Override
    protected void onResult(Api.Result<ObjectListResult> result) {
      // Fails the test if the callback runs off the main looper.
      assertEquals(Looper.getMainLooper(), Looper.myLooper());
      results.add(result);
    }
  }

  private class Empty extends Api.Callback<Void> {
    @Override
    protected void onResult(Api.Result<Void> result) {
      results.add(result);
    }
  }

  /**
   * The second path segment chooses the server's reply. tag(this) is what api.cancel(this)
   * matches. expected lists the status codes that count as success.
   */
  private Api.Call call(String segment, boolean authenticated, int... expected) {
    Api.Call.Builder builder = api.newCallBuilder();
    builder.url().addPathSegment("test").addPathSegment(segment);
    return builder.authenticated(authenticated).tag(this).expectedStatusCode(expected).build();
  }

  @SuppressWarnings("unchecked")
  private <T> Api.Result<T> await(int count) throws InterruptedException {
    for (int i = 0; i < 500 && results.size() < count; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(count, results.size());
    return (Api.Result<T>) results.get(count - 1);
  }

  @Test
  public void expectedAndUnexpectedStatus() throws Exception {
    call("ok", true, 200).execute(new Page());
    // Delivery waits for the main looper, so nothing has arrived right after execute.
    assertTrue(results.isEmpty());
    Api.Result<ObjectListResult> ok = await(1);
    assertNull(ok.exception);
    assertEquals(3, ok.data.totalCount);

    // With 400 listed as expected, the result has no exception and keeps the response code.
    call("bad", true, 204, 400).execute(new Empty());
    Api.Result<Void> expected400 = await(2);
    assertNull(expected400.exception);
    assertEquals(400, expected400.response.code());

    // With 400 not expected, the result gets an exception and no data, but keeps the raw body.
    call("bad", true, 200).execute(new Page());
    Api.Result<ObjectListResult> unexpected = await(3);
    assertNotNull(unexpected.exception);
    assertNull(unexpected.data);
    assertEquals("{\"userMessage\":\"Nope\"}", new String(unexpected.responseBody));

    call("empty", true, 204).execute(new Empty());
    assertNull(await(4).exception);

    // A dropped connection gives an exception with no response at all.
    call("drop", true, 200).execute(new Page());
    Api.Result<ObjectListResult> failed = await(5);
    assertNotNull(failed.exception);
    assertNull(failed.response);
  }

  @Test
  public void cancelBeforeAndAfterTheAnswer() throws Exception {
    Api.Call answered = call("ok", true, 200);
    answered.execute(new Page());
    // Waits until the answer is posted but not yet run, so the cancel hits a call whose result is
    // already queued. The following idle runs that task, which must not reach the callback.
    for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
      Thread.sleep(10);
    }
    assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
    answered.cancel();
    shadowOf(Looper.getMainLooper()).idle();

    release = new CountDownLatch(1);
    call("slow", true, 200).execute(new Page());
    // Cancelling by tag twice must pass without error; the latch is released only afterwards, so
    // the slow answer comes after cancellation.
    api.cancel(this);
    api.cancel(this);
    release.countDown();
    Api.Call unsent = call("ok", true, 200);
    // A call cancelled before execute must never deliver.
    unsent.cancel();
    unsent.execute(new Page());

    // Leaves time for the slow answer to be posted, then idles so that any stray delivery would
    // appear in results.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(results.isEmpty());
    answered.cancel();
  }

  @Test
  public void tokenHeaderPresentAndAbsent() throws Exception {
    // First call before any token, second after setOAuth with "t1", third unauthenticated; only
    // the second carries the header, as "Bearer t1".
    call("empty", true, 204).execute(new Empty());
    await(1);
    OAuthResult login = new OAuthResult();
    login.accessToken = "t1";
    oauth.setOAuth(login);
    call("empty", true, 204).execute(new Empty());
    await(2);
    call("empty", false, 204).execute(new Empty());
    await(3);
    assertEquals(List.of("null", "Bearer t1", "null"), authorizations);
  }
}
