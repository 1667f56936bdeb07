package com.ibm.tools.antz.ut.linkcheck;

import java.net.URI;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;

/**
 *	UriMatcher matches URI's to either include or ignore them.
 *	You can supply a link AND a plugin, and the link is matched as a pattern under that plugin's iehs topic path.
 *	You can supply just a plugin and it will match any uri under the iehs topic path of the plugin.
 *	You can supply just a link, and it is used as a regular expression against the whole uri.
 *	Supplying neither is a configuration error.
 */
public class UriMatcher
{
	private String plugin;
	private String link;
	private boolean partial = false;
	private Pattern pattern;

	public void setPlugin(String plugin)
	{
		this.plugin = plugin;
	}

	public void setLink(String link)
	{
		this.link = link;
	}

	/**
	 * If set, the pattern is matched anywhere in the string
	 * @param partial
	 */
	public void setPartial(boolean partial)
	{
		this.partial = partial;
	}

	private void setup()
	{
		if ((this.plugin != null) && (this.link != null))
		{
			// Plugin and link go into the pattern as regex text, unquoted, so any regex characters
			// in them take effect.
			this.pattern = Pattern.compile("^iehs://local/topic/" + this.plugin + "/" + this.link);
		}
		else if ((this.plugin != null) && (this.link == null))
		{
			this.pattern = Pattern.compile("^iehs://local/topic/" + this.plugin);
			this.partial = true; //so that every uri inside the plugin matches
		}
		else if ((this.plugin == null) && (this.link != null))
		{
			this.pattern = Pattern.compile(this.link);
		}
		else
		{
			throw new BuildException("URI Matcher not configured");
		}
	}

	public boolean matches(URI uri)
	{
		// The pattern is compiled on first use because Ant calls the setters after creation. A
		// matcher with neither plugin nor link fails here, not when it is configured.
		if (this.pattern == null)
		{
			setup();
		}

		if (this.partial)
		{
			return pattern.matcher(uri.toString()).find();
		}
		else
		{
			// Without partial, the whole URI must match; with partial, the leading ^ turns find
			// into a prefix match.
			return pattern.matcher(uri.toString()).matches();
		}
	}
}
