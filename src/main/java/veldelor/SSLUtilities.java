/*
 * Replaces two JVM-wide defaults of HttpsURLConnection so that later HTTPS connections accept any
 * host name and any server certificate chain. Each method changes one default, and they can be
 * called in either order.
 */
package veldelor;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLUtilities {

	public static void trustAllHostnames() {
		// Returning true for every name means a host name mismatch can never abort a connection.
		HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
	}

	public static void trustAllHttpsCertificates() throws NoSuchAlgorithmException, KeyManagementException {
		TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustAll, new java.security.SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}
}
