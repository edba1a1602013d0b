/*
 * Sends authenticated HTTPS requests to a LiveRebel server and returns each response body as a
 * string. The get, put and delete variants build a URL from the server URL, an operation path and
 * optional query parameters, while post builds a multipart body. All of them go through method,
 * which reads the body and maps the status code to a return value or an unchecked exception. It
 * also turns I/O failures into ConnectException. One pooled HttpClient carries the credentials, is
 * shared by all calls and is closed by a shutdown hook.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.Conflict;
import com.talnolio.liverebel.api.ConnectException;
import com.talnolio.liverebel.api.Forbidden;
import com.talnolio.liverebel.api.http.LiveRebelSSLProtocolSocketFactory;
import com.talnolio.liverebel.api.shaded.apache.http.HttpEntity;
import com.talnolio.liverebel.api.shaded.apache.http.HttpResponse;
import com.talnolio.liverebel.api.shaded.apache.http.HttpVersion;
import com.talnolio.liverebel.api.shaded.apache.http.client.HttpClient;
import com.talnolio.liverebel.api.shaded.apache.http.client.methods.HttpDelete;
import com.talnolio.liverebel.api.shaded.apache.http.client.methods.HttpGet;
import com.talnolio.liverebel.api.shaded.apache.http.client.methods.HttpPost;
import com.talnolio.liverebel.api.shaded.apache.http.client.methods.HttpPut;
import com.talnolio.liverebel.api.shaded.apache.http.client.methods.HttpUriRequest;
import com.talnolio.liverebel.api.shaded.apache.http.conn.ClientConnectionManager;
import com.talnolio.liverebel.api.shaded.apache.http.conn.scheme.Scheme;
import com.talnolio.liverebel.api.shaded.apache.http.conn.scheme.SchemeRegistry;
import com.talnolio.liverebel.api.shaded.apache.http.entity.mime.MultipartEntity;
import com.talnolio.liverebel.api.shaded.apache.http.entity.mime.content.ContentBody;
import com.talnolio.liverebel.api.shaded.apache.http.entity.mime.content.FileBody;
import com.talnolio.liverebel.api.shaded.apache.http.entity.mime.content.StringBody;
import com.talnolio.liverebel.api.shaded.apache.http.impl.client.DefaultHttpClient;
import com.talnolio.liverebel.api.shaded.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import com.talnolio.liverebel.api.shaded.apache.http.params.BasicHttpParams;
import com.talnolio.liverebel.api.shaded.apache.http.params.HttpConnectionParams;
import com.talnolio.liverebel.api.shaded.apache.http.params.HttpParams;
import com.talnolio.liverebel.api.shaded.apache.http.params.HttpProtocolParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Map;

/**
 * Low level connection to LiveRebel REST functions.
 */
public class RestConnection {

  /**
   * Base URL to which operation paths are appended with no separator, so either it or the
   * operation must supply the slash.
   */
  final String serverUrl;
  private final HttpClient httpClient;
  private final boolean verbose;

  /**
   * Shared by every instance and every request: a 20-second connection timeout and HTTP/1.1.
   */
  private static final HttpParams params = new BasicHttpParams();

  static {
    HttpConnectionParams.setConnectionTimeout(params, 20000);
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
  }
  
  public RestConnection(String serverUrl, String username, String password, boolean verbose) {
    super();
    this.serverUrl = serverUrl;
    this.verbose = verbose;

    SchemeRegistry schemeRegistry = new SchemeRegistry();
    // Only "https" is registered, using the LiveRebel socket factory, with 9001 as the port when
    // the URL gives none.
    schemeRegistry.register(new Scheme("https", 9001, new LiveRebelSSLProtocolSocketFactory()));
    ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(schemeRegistry);

    this.httpClient = new LiveRebelHttpClient(cm, params, username, password);

    // Each instance registers its own hook, which shuts down its connection manager when the JVM
    // exits.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        httpClient.getConnectionManager().shutdown();
      }
    });
  }

  public String get(String operation) {
    return method(new HttpGet(toURL(serverUrl, operation, null)));
  }

  public String put(String operation) {
    return method(new HttpPut(toURL(serverUrl, operation, null)));
  }

  public String delete(String operation) {
    return method(new HttpDelete(toURL(serverUrl, operation, null)));
  }
  
  public String get(String operation, Map<String, Object> params) {
    return method(new HttpGet(toURL(serverUrl, operation, params)));
  }

  public String put(String operation, Map<String, Object> params) {
    return method(new HttpPut(toURL(serverUrl, operation, params)));
  }

  public String delete(String operation, Map<String, Object> params) {
    return method(new HttpDelete(toURL(serverUrl, operation, params)));
  }
  

  /**
   * Each map entry becomes one or more named multipart parts. A File is sent as file content, each
   * element of a Collection becomes a separate text part under the same key, and any other value
   * is sent as its toString text. Values and collection elements must be non-null, because
   * toString is called on them.
   */
  public String post(String operation, Map<String, Object> postParams) {
    HttpPost httppost = new HttpPost(toURL(serverUrl, operation, null));
    httppost.setParams(params);
    httppost.setHeader("Accept", "application/json");
    MultipartEntity reqEntity = new MultipartEntity();
    for (Map.Entry<String, Object> entry : postParams.entrySet()) {
      String key = entry.getKey();
      ContentBody body = null;
      Object value = entry.getValue();
      if (value instanceof File) {
        body = new FileBody((File)value);
      }
      else if (value instanceof Collection<?>) {
        Collection<?> collection = (Collection<?>)value;
        for (Object o : collection) {
          try {
            body = new StringBody(o.toString());
            if (body != null) {
              reqEntity.addPart(key, body);
              // Reset so that the check after the branch does not add the last collection element
              // a second time.
              body = null;
            }
          } 
          catch (UnsupportedEncodingException e) {
          }
        }
      }
      else {
        try {
          // An encoding failure leaves body null, so that entry is silently left out.
          body = new StringBody(value.toString());
        } 
        catch (UnsupportedEncodingException e) {
        }
      }
      if (body != null) {
        reqEntity.addPart(key, body);
      }
    }
    httppost.setEntity(reqEntity);
    return method(httppost);
  }

  private String method(HttpUriRequest method) {
    method.setHeader("Accept", "application/json");
    method.setParams(params);
    String url = null;
    try {
      // The URL is used only in error messages and stays null if it cannot be formed.
      url = method.getURI().toURL().toString();
    } 
    catch (MalformedURLException e) {
    }
    try {
      HttpResponse response = httpClient.execute(method);
      // The body is read before the status check so that it can go into the exception, and the
      // entity is consumed whatever the outcome.
      String result = getStringFromResponse(response.getEntity());
      int status = response.getStatusLine().getStatusCode();
      // Only 200 counts as success; every other status, including other 2xx codes, throws. For
      // example, 409 throws Conflict with only the body text, while 500 throws Error with the URL,
      // status and body.
      switch (status) {
      case 200:
        return result;
      case 403:
        throw new Forbidden(url, status, result);
      case 404:
        throw new NotFound(url, status, result);
      case 409:
        throw new Conflict(result); // response is the message.
      default:
        throw new com.talnolio.liverebel.api.Error(url, status, result);
      }
    } 
    catch (IOException e) {
      // Network and read failures are reported against the server URL, not the request URL.
      if (this.verbose) {
        e.printStackTrace();
      }
      throw new ConnectException(this.serverUrl, e.getMessage());
    }
  }

  private static class LiveRebelHttpClient extends DefaultHttpClient {
    public LiveRebelHttpClient(ClientConnectionManager conman, HttpParams params, String user, String pass) {
      super(conman, params);
      // Index 0 puts the credentials interceptor ahead of any others, so it runs first on every
      // request.
      addRequestInterceptor(new Authenticator(user, pass), 0);
    }
  }
  
  private String getStringFromResponse(HttpEntity entity) throws IOException {
    // A reply without a body, such as a 204, reads as empty.
    if (entity == null) return "";
    // this should be enough in almost all cases
    int length = (int)entity.getContentLength();
    // An unknown length is reported as -1; 4096 is only the starting buffer size, and the buffer
    // grows as needed.
    if (length < 0) length = 4096;
    ByteArrayOutputStream os = new ByteArrayOutputStream(length);
    entity.writeTo(os);
    entity.consumeContent();
    // Decodes the body as UTF-8, whatever charset the response declares.
    return new String(os.toByteArray(), "UTF-8");
  }
  
  private static String toURL(String serverUrl, String operation, Map<String, Object> params) {
    String res;
    if (params == null || params.isEmpty()) {
      res = operation;
    }
    else {
      res = operation + "?" + URLEncodingUtil.getParamString(params);
    }
    return serverUrl + res;
  }
}
