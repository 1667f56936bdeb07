/*
 * Matches a link's full text against the regular expression given to setLink, which must be set
 * first. With partial on, any substring match counts; otherwise the whole text must match.
 */
package com.ibm.tools.antz.ut.helpcheck;

import java.net.URI;
import java.util.regex.Pattern;

public class Ignore
{
  private Pattern pattern;

  private boolean partial = false;

  public void setLink(String link)
  {
    this.pattern = Pattern.compile(link);
  }

  public void setPartial(boolean partial)
  {
    this.partial = partial;
  }

  public boolean ignore(URI link)
  {
    if (this.partial)
    {
      return this.pattern.matcher(link.toString()).find();
    }
    return this.pattern.matcher(link.toString()).matches();
  }
}
