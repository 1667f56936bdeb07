package com.ibm.tools.antz.ut.linkcheck;

import com.ibm.tools.antz.ut.linkcheck.entities.Entity;

/**
 * Link is our small data class that stores a link between two entities.
 * It stores the source of the link, the text of the link, the destination of link, and the fragment in that destination.
 * Any Link can be good or bad - bad indicates a bad internal link (invalid URL etc).
 */

public class Link
{
	private Entity source;
	private Entity destination;
	private String fragment;
	private String text;
	private boolean good = true;

	public Link(Entity source, Entity destination, String fragment, String text)
	{
		this.source = source;
		this.destination = destination;
		this.fragment = fragment;
		this.text = text;
	}

	/**
	 * Bad links have no destination and no fragment. Callers must check isGood before calling
	 * getDestination, which returns null here.
	 */
	public Link(Entity source, String text)
	{
		this.good = false;

		this.source = source;
		this.text = text;
	}

	public boolean isGood()
	{
		return this.good;
	}

	public Entity getSource()
	{
		return this.source;
	}

	public Entity getDestination()
	{
		return this.destination;
	}

	public String getText()
	{
		return this.text;
	}

	public boolean hasFragment()
	{
		if (this.fragment != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public String getFragment()
	{
		return this.fragment;
	}
}
