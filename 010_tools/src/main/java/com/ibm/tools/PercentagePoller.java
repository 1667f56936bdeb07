/*
 * Polls a status page every ten seconds on its own thread, printing the transfer percentage when
 * verbose and returning once the page no longer shows a code status of 0. The last percentage read
 * decides how a later exception is handled. At 98, 99 or 100 it is ignored; otherwise a
 * connection-pool shutdown prints an error, and anything else ends the JVM.
 */
package com.ibm.tools;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;

final class PercentagePoller
	extends Thread
{
	private HttpClient client;
	private HttpGet request;
	private ResponseHandler handler;
	private String baseUrl;
	private String path;
	private String query;
	private String label;
	private boolean verbose;

	private String response;

	/**
	 * Constructor.
	 * 
	 * @param client
	 * @param request
	 * @param handler
	 * @param baseUrl
	 * @param path
	 * @param query
	 * @param label
	 * @param verbose
	 */
	public PercentagePoller(HttpClient client, HttpGet request, ResponseHandler handler, String baseUrl, String path, String query, String label,
			boolean verbose)
	{
		this.client = client;
		this.request = request;
		this.handler = handler;
		this.baseUrl = baseUrl;
		this.path = path;
		this.query = query;
		this.label = label;
		this.verbose = verbose;
		this.response = "";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	public final void run()
	{
		String pct, field;
		int start, end;
		boolean fail;

		fail = false;

		try
		{
			while (true)
			{
				// create and send the request
				this.request = new HttpGet(this.baseUrl + this.path + this.query + this.label);
				this.response = ((String) this.client.execute(this.request, this.handler));

				// get percentage complete
				field = "htm_delayPercentage";
				// The value is the text between value=" and the next quote after the field name.
				// For a page containing name="htm_delayPercentage" value="45", pct becomes 45.
				start = this.response.indexOf("value=\"", this.response.indexOf("name=\"" + field + "\"")) + 7;
				end = this.response.indexOf("\"", start);
				pct = "";
				if ((start != -1) && (end != -1) && (start <= end))
				{
					pct = this.response.substring(start, end);
				}
				pct = pct.trim();
				// once the transfer is nearly complete, later exceptions are ignored
				fail = (pct.contains("98")) || (pct.contains("99")) || (pct.contains("100"));

				if (this.verbose)
				{
					System.out.println("Percentage Complete: " + pct);
				}

				// The status test is an exact markup match, so any change in attribute order or
				// spacing on the page ends polling at once.
				if (!this.response.contains("<input type=\"hidden\" name=\"htm_CodeStatus\" value=\"0\" />"))
				{
					// all done
					return;
				}

				Thread.sleep(10000);

			}
		}
		catch (Exception e)
		{
			if (!fail)
			{
				if ((e.getMessage() != null) && (e.getMessage().contains("Connection pool shut down")))
				{
					System.out.println("***** ERROR: Connection shut down during Firmware Code Transfer.  Please check code version for actual code status. *****");
				}
				else
				{
					System.out.println("INFO: Exception on " + this.label);

					e.printStackTrace();

					System.exit(-1);
				}
			}
		}
	}
}
