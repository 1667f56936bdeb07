/*
 * Checks one help file's links and anchors. The constructor registers each resource in the map
 * shared through helpCheck, and validate runs only once per resource. A validation pass reads the
 * file, removes comments, collects anchor names, then sends every href and src value (and link_to
 * and topic values in .xml files) to checkLink. checkLink resolves local targets, creating and
 * validating the target resource in turn, so checking spreads through the linked pages; http and
 * https links are probed once, with results cached in helpCheck's http map. Every finding goes
 * into a lazily built XML problem document.
 */
package com.ibm.tools.antz.ut.helpcheck;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Resource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HelpResource
{
  private HelpCheck               helpCheck;

  /**
   * Captures the value of an id attribute, with the attribute name matched in any letter case.
   */
  private static Pattern          idPattern       = Pattern
                                                      .compile("[iI][dD]=\"(.+?)\"");

  private static Pattern          aPattern        = Pattern
                                                      .compile("<[a|A].+?[nN][aA][mM][eE]=\"(.+?)\"");

  /**
   * An empty value such as href="" still matches and is passed on as an empty link.
   */
  private static Pattern          hrefPattern     = Pattern
                                                      .compile("[hH][rR][eE][fF]=\"(.*?)\"");

  private static Pattern          srcPattern      = Pattern
                                                      .compile("[sS][rR][cC]=\"(.*?)\"");

  private static Pattern          linkToPattern   = Pattern
                                                      .compile("link_to=\"(.*?)\"");

  private static Pattern          topicPattern    = Pattern
                                                      .compile("topic=\"(.*?)\"");

  /**
   * Stays null until the first problem is recorded; hasErrors relies on this.
   */
  private Document                problems        = null;

  private URI                     uri;

  private ArrayList<String>       ids             = new ArrayList<String>();

  private int                     linkCount       = 0;

  /**
   * Counts every call to validate, including the calls made after validation has already finished.
   */
  private AtomicInteger           referenceCount  = new AtomicInteger(0);

  private boolean                 validated       = false;

  private boolean                 exists          = false;

  /**
   * The new resource puts itself into the shared resource map under its URI, which is how
   * checkLink finds it again.
   */
  public HelpResource(HelpCheck helpCheck, URI name)
  {
    this.helpCheck = helpCheck;
    this.setURI(name);
    helpCheck.getResources().put(getURI(), this);
  }

  /**
   * May return null, which validate treats the same as a resource that does not exist.
   */
  public Resource getResource()
  {
    return helpCheck.getResource(uri);
  }

  /**
   * Duplicates within this file are removed through the set before the anchors are appended to
   * ids.
   */
  private void parseIDs(ArrayList<String> text)
  {
    HashSet<String> idSet = new HashSet<String>();
    Matcher m;
    for (String line : text)
    {
      m = HelpResource.idPattern.matcher(line);
      while (m.find())
      {
        idSet.add(m.group(1));
      }
      m = HelpResource.aPattern.matcher(line);
      while (m.find())
      {
        idSet.add(m.group(1));
      }
    }
    this.ids.addAll(idSet);
  }

  /**
   * The line argument carries the text of the offending source line, not its number, and may be
   * null. The first call creates a document with a root resource element named after this URI, and
   * each call adds a problem child to it. Parser setup failures are rethrown as BuildException.
   */
  public void problem(Integer severity, String message, String line)
  {
    try
    {
      if (this.problems == null)
      {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        this.problems = builder.newDocument();
        Element resource = this.problems.createElement("resource");
        resource.setAttribute("name", this.getURI().toString());
        this.problems.appendChild(resource);
      }
      Element problem = this.problems.createElement("problem");
      problem.setAttribute("message", message);
      problem.setAttribute("severity", severity.toString());
      if (line != null)
      {
        problem.setAttribute("line", line);
      }
      this.problems.getDocumentElement().appendChild(problem);
    } catch (Exception e)
    {
      throw new BuildException(e);
    }
  }

  public void validate()
  {
    // Counted before the early return, so every reference to this resource is counted.
    this.referenceCount.getAndIncrement();
    if (this.validated)
    {
      return;
    }

    ArrayList<String> text = new ArrayList<String>();
    String path = this.getURI().getPath();
    // For example, "/help/topic.html" gives ".html", and a path with no dot gives "".
    String suffix = path.indexOf('.') != -1 ? path.substring(path
        .lastIndexOf('.')) : "";
    // Rechecked under the lock so that only one thread reads and parses the file.
    synchronized (this)
    {
      if (this.validated)
      {
        return;
      }
      helpCheck.log("Validating " + this.getURI(), Project.MSG_VERBOSE);
      Resource resource = this.getResource();

      // A missing resource is still marked validated, so later links report it as missing without
      // looking it up again.
      if (resource == null || !resource.isExists())
      {
        this.setExists(false);
        this.validated = true;
        return;
      }
      this.setExists(true);
      // getFragment returns null when a link has no '#', so adding null and "" lets links without
      // an anchor pass hasID.
      ids.add("");
      ids.add(null);

      // Other file types are only checked for existence; links into them pass only when they have
      // no anchor.
      if (!suffix.equalsIgnoreCase(".xml")
          && !suffix.equalsIgnoreCase(".htm")
          && !suffix.equalsIgnoreCase(".html"))
      {
        this.validated = true;
        return;
      }
      try
      {
        BufferedReader r = new BufferedReader(new InputStreamReader(resource
            .getInputStream()));
        String x;
        while ((x = r.readLine()) != null)
        {
          // Only comments that open and close on the same line are removed; a comment that spans
          // several lines is still scanned.
          text.add(x.replaceAll("<!--.*?-->", ""));
        }
        r.close();
      } catch (IOException e)
      {
        // After a read failure, only the "" and null anchors are known and none of the file's
        // links are checked.
        problem(Project.MSG_ERR, e.getMessage(), null);
        this.validated = true;
        return;
      }
      this.parseIDs(text);
      // Set before the links are scanned, so a link cycle such as a→b→a ends when b calls validate
      // on a.
      this.validated = true;
    }
    // The scan runs outside the lock, and only the thread that read the file has a non-empty text
    // list.
    Matcher m;
    for (String line : text)
    {
      m = HelpResource.hrefPattern.matcher(line);
      while (m.find())
      {
        this.checkLink(line, m.group(1));
      }
      m = HelpResource.srcPattern.matcher(line);
      while (m.find())
      {
        this.checkLink(line, m.group(1));
      }
      if (suffix.equalsIgnoreCase(".xml"))
      {
        m = HelpResource.linkToPattern.matcher(line);
        while (m.find())
        {
          this.checkLink(line, m.group(1));
        }
        m = HelpResource.topicPattern.matcher(line);
        while (m.find())
        {
          this.checkLink(line, m.group(1));
        }
      }
    }
  }

  public void checkLink(String line, String linkString)
  {
    try
    {
      // Spaces are encoded so the URI parses; for example, "my page.html" becomes
      // "my%20page.html". If parsing fails, the catch records an error and linkCount is not
      // increased.
      URI link = new URI(linkString.trim().replace(" ", "%20"));
      this.linkCount++;

      // A link with any scheme is never resolved locally. It is probed only when it is http or
      // https and external checking is on; otherwise it is just recorded as unchecked.
      if (link.getScheme() != null)
      {
        if ((link.getScheme().equalsIgnoreCase("http") || link.getScheme()
            .equalsIgnoreCase("https")) && helpCheck.isExternal())
        {
          this.checkExternalLink(line, link);
          return;
        } else
        {
          helpCheck.addUnchecked(link);
          return;
        }
      }
      // Strip /PLUGINS_ROOT/ so the link resolves relative to the file
      // containing it.
      if (link.getPath() != null
          && link.getPath().startsWith("/PLUGINS_ROOT/"))
      {
        link = new URI(link.toString().replace("/PLUGINS_ROOT/", ""));
      }
      // Resolving and then keeping only the path drops the fragment and query, so each file has
      // one map entry. For example, "../b/x.html#s1" in /doc/a/index.html becomes /doc/b/x.html.
      // getPath decodes %20, so spaces are encoded again.
      URI resource = new URI(this.getURI().resolve(link).getPath().replace(" ",
          "%20"));
      for (Ignore ignore : helpCheck.getIgnores())
      {
        if (ignore.ignore(resource))
        {
          return;
        }
      }
      for (Illegal illegal : helpCheck.getIllegals())
      {
        if (illegal.illegal(resource))
        {
          this.problem(Project.MSG_WARN, "Illegal link : " + link, line);
          return;
        }
      }
      // Holding the map's lock keeps two threads from both creating a resource for the same URI.
      synchronized (helpCheck.getResources())
      {
        if (!helpCheck.getResources().containsKey(resource))
        {
          new HelpResource(helpCheck, resource);
        }
      }
      helpCheck.getResources().get(resource).validate();
      if (!helpCheck.getResources().get(resource).isExists())
      {
        this.problem(Project.MSG_ERR, "broken link, resource missing : " + link,
            line);
        return;
      }
      // Checked only after the target is validated, because ids is filled during validation.
      if (!helpCheck.getResources().get(resource)
          .hasID(link.getFragment()))
      {
        this.problem(Project.MSG_WARN,
            "broken link, anchor missing : " + link, line);
      }
    } catch (Exception e)
    {
      this.problem(Project.MSG_ERR, e.getMessage(), line);
    }
  }

  private void checkExternalLink(String line, URI link)
  {
    boolean ignored = false;
    for (Ignore ignore : helpCheck.getIgnores())
    {
      if (ignore.ignore(link))
      {
        ignored = true;
        break;
      }
    }
    if (ignored)
    {
      return;
    }
    for (Illegal illegal : helpCheck.getIllegals())
    {
      if (illegal.illegal(link))
      {
        this.problem(Project.MSG_WARN, "Illegal link : " + link, line);
        return;
      }
    }
    try
    {
      // Only HttpURLConnection responses are cached. Failures are reported but not stored, so the
      // same link is probed again each time it appears.
      if (!helpCheck.getHttp().containsKey(link))
      {
        URL url = link.toURL();

        URLConnection uc = url.openConnection();

        if (uc instanceof HttpURLConnection)
        {
          HttpURLConnection httpc = (HttpURLConnection) uc;
          httpc.setInstanceFollowRedirects(true);

          HelpCheck.HttpResult result = new HelpCheck.HttpResult(httpc.getResponseCode(), httpc
              .getResponseMessage());
          httpc.disconnect();
          helpCheck.getHttp().put(link, result);
        }
      }
    } catch (MalformedURLException e)
    {
      this.problem(Project.MSG_ERR, link + " : " + e.getMessage(), line);
    } catch (IOException e)
    {
      this.problem(Project.MSG_ERR, link + " : " + e.getMessage(), line);
    }

    if (helpCheck.getHttp().containsKey(link))
    {
      // 200 and 302 pass. 301 warns and then is also recorded as unchecked. 403 is recorded as
      // unchecked only. 401 is recorded as unchecked and warns. Every other code is an error that
      // carries the response message.
      switch (helpCheck.getHttp().get(link).code)
      {
        case HttpURLConnection.HTTP_OK :
        case HttpURLConnection.HTTP_MOVED_TEMP :
          break;
        case HttpURLConnection.HTTP_MOVED_PERM :
          this.problem(Project.MSG_WARN, link
              + " : Resource has been moved, link should be changed.", line);
          // falls through: a moved link is also recorded as unchecked

        case HttpURLConnection.HTTP_FORBIDDEN :
          helpCheck.addUnchecked(link);
          break;
        case HttpURLConnection.HTTP_UNAUTHORIZED :
          helpCheck.addUnchecked(link);
          this.problem(Project.MSG_WARN, link + " : "
              + helpCheck.getHttp().get(link).message, line);
          break;
        default :
          this.problem(Project.MSG_ERR, link + " : "
              + helpCheck.getHttp().get(link).message, line);
          break;
      }
    }
  }

  /**
   * "/a/b/c.html" gives "/a/b", "/x" gives "", and a path with no slash is returned unchanged.
   */
  public String getParent(String path)
  {
    int index = path.lastIndexOf("/");
    return index < 0 ? path : path.substring(0, index);
  }

  /**
   * @return the problems
   */
  public Document getErrors()
  {
    return this.problems;
  }

  /**
   * @return the reference count
   */
  public AtomicInteger getReferenceCount()
  {
    return this.referenceCount;
  }

  public boolean hasErrors()
  {
    if (problems != null)
    {
      return true;
    }
    return false;
  }

  /**
   * @return the exists
   */
  public boolean isExists()
  {
    return exists;
  }

  /**
   * @param exists
   *          the exists to set
   */
  public void setExists(boolean exists)
  {
    this.exists = exists;
  }

  /**
   * @return the uri
   */
  public URI getURI()
  {
    return uri;
  }

  /**
   * @param uri
   *          the uri to set
   */
  private void setURI(URI uri)
  {
    this.uri = uri;
  }

  public boolean hasID(String id)
  {
    return this.ids.contains(id);
  }

  /**
   * @return the linkCount
   */
  public int getLinkCount()
  {
    return linkCount;
  }
}
