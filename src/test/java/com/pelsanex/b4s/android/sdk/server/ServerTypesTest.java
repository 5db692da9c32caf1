/*
 * Sends PlainText through Retrofit with its own converter factory to a local JDK HTTP server that
 * echoes the request's Content-Type and body. A second test checks that Shop exposes its
 * coordinates as a location and its name as its string form.
 */
package com.pelsanex.b4s.android.sdk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

@RunWith(RobolectricTestRunner.class)
public class ServerTypesTest {

  interface Echo {
    @POST("echo")
    Call<PlainText> echo(@Body PlainText text);
  }

  @Test
  public void plainTextGoesThroughRetrofitBothWays() throws Exception {
    // Port 0 lets the system pick a free loopback port, which the base URL reads back after
    // binding.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/echo", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // Joining the Content-Type and the body with a bar lets one string check both the header the
      // converter sets and the body's encoding.
      byte[] answer = (exchange.getRequestHeaders().getFirst("Content-Type") + "|" + body).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    server.start();
    try {
      Echo echo = new Retrofit.Builder().baseUrl("http://localhost:" + server.getAddress().getPort() + "/")
          .addConverterFactory(new PlainText.PlainTextConverterFactory()).build().create(Echo.class);
      PlainText answer = echo.echo(new PlainText("café")).execute().body();
      // The é comes back intact only if the converter encodes the request and decodes the response
      // as UTF-8.
      assertEquals("application/plain; charset=UTF-8|café", answer.text);
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void shopGivesItsLocationAndName() {
    Shop shop = new Shop();
    shop.sName = "Central Market";
    shop.nLatitude = 48.8566;
    shop.nLongitude = 2.3522;
    assertEquals(48.8566, shop.location().getLatitude(), 0);
    assertEquals(2.3522, shop.location().getLongitude(), 0);
    // Repeated calls to location() are expected to return the same object.
    assertSame(shop.location(), shop.location());
    assertEquals("Central Market", shop.toString());
  }
}
