/*
 * Downloads one log from the host's /FS/ path into a local file of the same name in the working
 * directory, on its own thread. run() chooses HTTPS or HTTP by whether a keystore string was
 * given, and falls back from the 00 error log to 01 when no length is reported. It copies the body
 * in 1024-byte chunks and retries logs whose name contains "NV" up to five times after a premature
 * end of stream. The outcome is only printed.
 */
package com.ibm.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class LogDownloader
	extends Thread
{
	private String host;
	private String keystore;
	private String logName;
	private boolean verbose;

	/**
	 * Constructor
	 * 
	 * @param host
	 * @param keystore
	 * @param logName
	 * @param verbose
	 */
	public LogDownloader(String host, String keystore, String logName,
			boolean verbose)
	{
		this.host = host;
		this.keystore = keystore;
		this.logName = logName;
		this.verbose = verbose;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	public final void run()
	{
		URL url;
		HttpURLConnection con;
		InputStream in;
		OutputStream out;
		boolean fail, retry;
		int num_tries, read;
		byte[] buf;

		num_tries = 0;
		fail = false;

		if (this.verbose)
		{
			System.out.println("   o Downloading log " + this.logName);
		}

		try
		{
			// create URL and the request
			url = new URL(this.host + "/FS/" + this.logName);

			// open connection and send request
			if (this.keystore.length() > 0)
			{
				con = (HttpsURLConnection) url.openConnection();
			}
			else
			{
				con = (HttpURLConnection) url.openConnection();
			}

			// special handling of error log
			if (this.logName.equals("LIBLG_00_ER.bin"))
			{
				// if no content length is reported for 00, then grab 01 instead
				if (con.getContentLength() == -1)
				{
					url = new URL(this.host + "/FS/" + this.logName.replaceAll("00", "01"));
					con.disconnect();
					if (this.keystore.length() > 0)
					{
						con = (HttpsURLConnection) url.openConnection();
					}
					else
					{
						con = (HttpURLConnection) url.openConnection();
					}
				}
			}

			// NV logs are read even with no reported length. Any other log with length 0 or -1 is
			// skipped, and since fail is still false it is reported as SUCCESS when verbose.
			if ((con.getContentLength() > 0) || (this.logName.contains("NV")))
			{
				// read in the results
				retry = true;

				while (retry && (num_tries < 5))
				{
					try
					{
						in = new BufferedInputStream(con.getInputStream());

						// create local file
						out = new BufferedOutputStream(new FileOutputStream(this.logName), 1024);

						// save log to file
						buf = new byte[1024];
						while ((read = in.read(buf, 0, 1024)) >= 0)
						{
							out.write(buf, 0, read);
							out.flush();
						}

						out.close();
						in.close();

						// no exception thrown, can leave loop
						retry = false;

					}
					catch (IOException e)
					{
						// Only a premature EOF on an NV log reconnects and counts a try. A null
						// message makes getMessage().contains throw a NullPointerException, which
						// reaches the outer catch as a failure.
						if ((e.getMessage().contains("Premature EOF")) && (this.logName.contains("NV")))
						{
							// Restart connection to log for NV logs
							con.disconnect();
							if (this.keystore.length() > 0)
							{
								con = (HttpsURLConnection) url.openConnection();
							}
							else
							{
								con = (HttpURLConnection) url.openConnection();
							}

							num_tries++;
							if (this.verbose)
							{
								System.out.println("INFO: Retry #" + num_tries + " on download log " + this.logName);
							}
						}
						else
						{
							if (this.verbose) e.printStackTrace();
							retry = false;
							fail = true;
						}
					}
				}

				// num_tries only grows in the retry branch, so reaching 5 means five premature
				// EOFs in a row, and the log is marked as failed.
				if (num_tries == 5)
				{
					if (this.verbose)
					{
						System.out.println("INFO: Reached maximum retry #" + num_tries + " on download log " + this.logName);
					}
					fail = true;
				}

			}
		}
		catch (MalformedURLException e)
		{
			if (this.verbose) e.printStackTrace();
			fail = true;
		}
		catch (IOException e)
		{
			if (this.verbose) e.printStackTrace();
			fail = true;
		}
		catch (Exception e)
		{
			if (this.verbose) e.printStackTrace();
			fail = true;
		}

		if (fail)
		{
			System.out.println("      o " + this.logName + " FAILED");
		}
		else if (this.verbose)
		{
			System.out.println("      o " + this.logName + " SUCCESS");
		}
	}

}
