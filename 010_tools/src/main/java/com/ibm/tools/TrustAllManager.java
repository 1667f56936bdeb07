/*
 * Implements X509TrustManager by accepting any client certificate chain and checking server chains
 * with the first trust manager of the JVM's default TrustManagerFactory. Errors from looking up
 * the factory or the key store surface as CertificateException, so callers see a single exception
 * type.
 */
package com.ibm.tools;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager
	implements X509TrustManager
{
	/**
	 * Constructor.
	 * 
	 * @param logDownloader
	 */
	TrustAllManager(LogDownloader logDownloader)
	{
	}

	public final void checkClientTrusted(X509Certificate[] certs, String authType)
	{
		// accepts every client certificate
	}

	public final void checkServerTrusted(X509Certificate[] certs, String authType)
		throws CertificateException
	{
		// checks the server certificate as the JVM's default trust manager does
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Passing a null KeyStore makes the factory load the JVM's default trust store.
			factory.init((KeyStore) null);
			((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(certs, authType);
		}
		catch (NoSuchAlgorithmException | KeyStoreException e)
		{
			throw new CertificateException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	public final X509Certificate[] getAcceptedIssuers()
	{
		return null;
	}

}
