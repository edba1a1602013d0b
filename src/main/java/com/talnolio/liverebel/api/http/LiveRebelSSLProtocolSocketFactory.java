/*
 * The socket factory for "https" connections to the command center. The command center shows a
 * self-signed certificate, so a certificate that signs itself is trusted and host names are not
 * checked.
 */
package com.talnolio.liverebel.api.http;

import com.talnolio.liverebel.api.shaded.apache.http.conn.ssl.SSLContexts;
import com.talnolio.liverebel.api.shaded.apache.http.conn.ssl.SSLSocketFactory;
import com.talnolio.liverebel.api.shaded.apache.http.conn.ssl.TrustSelfSignedStrategy;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public class LiveRebelSSLProtocolSocketFactory extends SSLSocketFactory {

  public LiveRebelSSLProtocolSocketFactory() {
    super(trustSelfSigned(), SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
  }

  private static SSLContext trustSelfSigned() {
    try {
      return SSLContexts.custom().loadTrustMaterial(null, new TrustSelfSignedStrategy()).build();
    }
    catch (GeneralSecurityException e) {
      throw new IllegalStateException("Cannot set up SSL", e);
    }
  }
}
