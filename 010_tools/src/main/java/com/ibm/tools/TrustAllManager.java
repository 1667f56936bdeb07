package com.ibm.tools;

import java.security.cert.X509Certificate;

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
	{
		// accepts every server certificate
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
