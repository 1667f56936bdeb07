/*
 * Polls a results page every two seconds on its own thread and fills a four-slot results array. It
 * reads a step number and a status digit from fixed character positions of one hidden field's
 * value. It stops at the first failure or when step 4 is reported, marks the unreached slots "N/A"
 * and sets done. Any exception ends polling with done left false, so isDone tells whether
 * getResults holds a complete set.
 */
package com.ibm.tools;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;

final class ResultPoller
	extends Thread
{
	private HttpClient client;
	private HttpGet request;
	private ResponseHandler handler;
	private String baseUrl;
	private String path;
	private String query;
	private String label;

	private String response;
	private String[] results;
	private boolean done;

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
	 */
	public ResultPoller(HttpClient client, HttpGet request, ResponseHandler handler, String baseUrl, String path, String query, String label)
	{
		this.client = client;
		this.request = request;
		this.handler = handler;
		this.baseUrl = baseUrl;
		this.path = path;
		this.query = query;
		this.label = label;
		this.response = "";
		this.results = new String[4];
		this.done = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	public final void run()
	{
		String value;
		int i, j, start, end;
		boolean fail;

		i = 0;
		j = 0;
		fail = false;

		try
		{
			while (true)
			{
				try
				{
					// Sleeps before every request, including the first. An interruption only
					// prints an empty line, and polling goes on.
					Thread.sleep(2000);
				}
				catch (Exception e)
				{
					System.out.println("");
				}

				// create and send the request
				this.request = new HttpGet(this.baseUrl + this.path + this.query + this.label);
				this.response = ((String) this.client.execute(this.request, this.handler));

				// get result number
				value = "htm_SelectedKey1Data";
				start = this.response.indexOf("value=\"", this.response.indexOf("name=\"" + value + "\"")) + 7;
				end = this.response.indexOf("\"", start);
				value = "";
				if ((start != -1) && (end != -1) && (start <= end))
				{
					value = this.response.substring(start, end);
				}
				value = value.trim();
				// Characters 3 and 5 of the value give the step and the status: step 2 with status
				// 0 stores "Passed" in slot 1. A value shorter than six characters, or one with
				// non-digits at those positions, throws and ends polling.
				i = Integer.parseInt(value.substring(3, 4)) - 1;
				j = Integer.parseInt(value.substring(5, 6));

				// Step 0 gives i = -1, so nothing is stored and polling continues.
				if (i >= 0)
				{
					if (j == 0)
					{
						this.results[i] = "Passed";
					}
					else if (j == 2)
					{
						this.results[i] = "Failed - Cart";
						fail = true;
					}
					else
					{
						this.results[i] = "Failed";
						fail = true;
					}
				}

				if (fail || (value.substring(3, 4).equals("4")))
				{
					break;
				}
			}

			// fill in rest of results
			i++;
			for (j = i; j < this.results.length; j++)
			{
				this.results[j] = "N/A";
			}

			this.done = true;
		}
		catch (Exception e)
		{
			System.out.println("INFO: Exception on " + this.label);

			e.printStackTrace();

		}

	}

	/**
	 * Getter.
	 * 
	 * @return this.results
	 */
	public final String[] getResults()
	{
		return this.results;
	}

	/**
	 * Getter.
	 * 
	 * @return this.done
	 */
	public final boolean isDone()
	{
		return this.done;
	}
}
