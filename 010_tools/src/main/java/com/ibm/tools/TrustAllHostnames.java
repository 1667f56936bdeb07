package com.ibm.tools;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

final class TrustAllHostnames
	implements HostnameVerifier
{

	/**
	 * Constructor.
	 * 
	 * @param logDownloader
	 */
	TrustAllHostnames(LogDownloader logDownloader)
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.net.ssl.HostnameVerifier#verify(java.lang.String,
	 * javax.net.ssl.SSLSession)
	 */
	public final boolean verify(String hostname, SSLSession session)
	{
		// checks the name against the server certificate as the standard verifier does
		return new DefaultHostnameVerifier().verify(hostname, session);
	}

}
