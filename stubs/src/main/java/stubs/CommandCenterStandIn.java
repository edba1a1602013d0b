/*
 * A stand-in for the command center server, for the tests and the examples; not part of the
 * library. It serves the REST contract of shared/contract.md over HTTPS (a self-signed key) at the
 * root of https://localhost:PORT/, checks HTTP Basic credentials on every request (403 otherwise)
 * and keeps all its state in memory. It deploys nothing anywhere: every reply is computed from
 * what it was sent and what it holds.
 *
 * Run: java -cp stubs/target/classes stubs.CommandCenterStandIn --port 9001 --user admin
 *      --password secret --servers web1,web2
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CommandCenterStandIn {
  /** The keystore on the classpath (CN=localhost, RSA 2048) and its password. */
  private static final String KEYSTORE = "/standin.p12";
  private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

  private final String user;
  private final String password;
  private final Center center;
  private HttpsServer server;

  public CommandCenterStandIn(String user, String password, List<String> serverIds) {
    this.user = user;
    this.password = password == null ? "" : password;
    this.center = new Center(serverIds);
  }

  /** Serves on the port (0 = a free one) of the loopback address; returns "https://localhost:PORT/". */
  public String start(int port) throws IOException {
    HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
    s.createContext("/", this::serve);
    s.start();
    server = s;
    return "https://localhost:" + s.getAddress().getPort() + "/";
  }

  public void stop() {
    if (server != null) {
      server.stop(0);
      server = null;
    }
  }

  private static SSLContext sslContext() throws IOException {
    try (InputStream in = CommandCenterStandIn.class.getResourceAsStream(KEYSTORE)) {
      if (in == null) {
        throw new IOException("Missing " + KEYSTORE + " on the classpath");
      }
      KeyStore keys = KeyStore.getInstance("PKCS12");
      keys.load(in, KEYSTORE_PASSWORD);
      KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      factory.init(keys, KEYSTORE_PASSWORD);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(factory.getKeyManagers(), null, null);
      return context;
    } catch (GeneralSecurityException e) {
      throw new IOException("Cannot load the stand-in's key", e);
    }
  }

  private void serve(HttpExchange exchange) throws IOException {
    int status = 200;
    String type = "text/plain";
    String body;
    try {
      byte[] content = readAll(exchange.getRequestBody());
      if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
        throw new Refusal(403, "Wrong user or password");
      }
      Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
          exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Content-Type"), content);
      Object reply;
      synchronized (center) {
        reply = center.handle(request);
      }
      if (reply instanceof String) {
        body = (String) reply;
      } else {
        body = Json.write(reply);
        type = "application/json";
      }
    } catch (Refusal e) {
      status = e.status;
      body = e.getMessage();
    } catch (RuntimeException e) {
      status = 500;
      body = e.toString();
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      exchange.getResponseBody().write(bytes);
    }
    exchange.close();
  }

  private boolean authorized(String header) {
    if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
      return false;
    }
    try {
      String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
      return pair.equals(user + ":" + password);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  /** --port 9001 --user admin --password secret --servers web1,web2; prints the URL it serves. */
  public static void main(String[] args) throws IOException {
    int port = 9001;
    String user = "admin";
    String password = "secret";
    List<String> servers = new ArrayList<String>();
    for (int i = 0; i < args.length; i += 2) {
      String value = i + 1 < args.length ? args[i + 1] : null;
      if (args[i].equals("--port") && value != null) {
        port = Integer.parseInt(value);
      } else if (args[i].equals("--user") && value != null) {
        user = value;
      } else if (args[i].equals("--password") && value != null) {
        password = value;
      } else if (args[i].equals("--servers") && value != null) {
        servers = new ArrayList<String>(Arrays.asList(value.split(",")));
      } else {
        System.err.println("Usage: CommandCenterStandIn [--port N] [--user U] [--password P] [--servers id1,id2]");
        System.exit(2);
      }
    }
    System.out.println(new CommandCenterStandIn(user, password, servers).start(port));
  }
}
