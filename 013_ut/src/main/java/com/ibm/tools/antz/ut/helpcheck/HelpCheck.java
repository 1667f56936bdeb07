/*
 * Implements an Ant task that checks the Eclipse help documentation of an install. It reads the
 * plugin.xml of every plugin under the install's plugins directory, and of every directory named
 * by a .link file. Each plugin is registered by its id, and a HelpResource is created for each
 * help TOC file it declares. linkCheck then validates all collected resources in parallel on a
 * fixed thread pool. generateReport counts the problems found, writes helpcheck.xml and copies a
 * stylesheet beside it. The plugins, resources and unchecked collections are shared with the
 * HelpResource objects through this task's getters, and the static http map is shared by every
 * instance in the JVM.
 */
package com.ibm.tools.antz.ut.helpcheck;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.ResourceFactory;
import org.apache.tools.ant.types.ZipFileSet;
import org.apache.tools.ant.util.DateUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Ant task whose attributes arrive through the setters below and whose nested ignore and illegal
 * elements arrive through createIgnore and createIllegal, all before execute runs.
 */
public class HelpCheck extends Task
{

    private File          eclipseDir   = null;
    private File          reportDir    = null;
    private String        url          = null;
    private boolean       external     = false;
    private boolean       terse        = false;
    private File          style        = null;
    private boolean       failOnError  = false;
    /**
     * Tallied only in generateReport, from each resource's problem elements, so they stay zero
     * until the report is built.
     */
    private int           errors       = 0;
    private int           warnings     = 0;

    private ArrayList<Ignore>          ignores      = new ArrayList<Ignore>();
    private ArrayList<Illegal>         illegals     = new ArrayList<Illegal>();
    private long                       started;
    private long                       ended;
    /**
     * Size of the validation thread pool; setThreads overrides the default of two.
     */
    private int                        threads      = 2;
    /**
     * Formats only the start time for the report's date attribute, and only on the thread running
     * execute.
     */
    private SimpleDateFormat           when         = new SimpleDateFormat( "EEE, d MMM yyyy HH:mm" );

    /**
     * Maps a plugin id from plugin.xml to the scanner over that plugin's files; a second plugin
     * with the same id replaces the first.
     */
    private ConcurrentHashMap<URI, ResourceFactory> plugins       = new ConcurrentHashMap<URI, ResourceFactory>();
    private ConcurrentHashMap<URI, HelpResource>    resources     = new ConcurrentHashMap<URI, HelpResource>();
    /**
     * Guarded by synchronizing on the list itself in addUnchecked, since validating threads may
     * add to it concurrently.
     */
    private ArrayList<URI>             unchecked    = new ArrayList<URI>();

    /**
     * Static, so external link results outlive a single task run and appear in the report of every
     * later run in the same JVM.
     */
    private static ConcurrentHashMap<URI, HttpResult>    http         = new ConcurrentHashMap<URI, HttpResult>();


    @Override
    public void execute() throws BuildException
    {
        super.execute();
        log( "HelpCheck Version 1.0" );
        started = System.currentTimeMillis();

        if ( reportDir == null )
          throw new BuildException( "resultsdir attribute must be specified." );
        // The report directory is created before the Eclipse directory is checked, so it exists
        // even when the task fails on a later check.
        reportDir.mkdirs();

        if ( eclipseDir == null )
          throw new BuildException( "eclipsedir attribute must be specified." );
        if ( !(eclipseDir.exists() && eclipseDir.isDirectory()) )
          throw new BuildException( "eclipsedir must exist and be a directory." );

        if ( style != null )
        {
          if ( !style.exists() || !style.isFile() )
          {
            throw new BuildException( "style does not exist as a regular file." );
          }
        }

        File pluginDir = new File( eclipseDir, "plugins" );
        // A missing plugins directory is only logged unless failOnError is set.
        processPluginDir( pluginDir );

        File links = new File( eclipseDir, "links" );
        if ( links.exists() )
        {
          for ( File link : links.listFiles() )
          {
            // Only regular files ending in .link are read; other entries in the links directory
            // are ignored.
            if ( link.exists() && link.isFile() && link.getName().endsWith( ".link" ) )
            {
              try
              {
                BufferedReader r = new BufferedReader( new FileReader( link ) );
                String line;
                while ( (line = r.readLine()) != null )
                {
                  line = line.trim();
                  if ( line.startsWith( "path=" ) )
                  {
                    // The text after "path=" gets "/eclipse/plugins" appended and is resolved
                    // under eclipseDir; e.g. "path=ext" scans eclipseDir/ext/eclipse/plugins.
                    pluginDir = new File( eclipseDir, line.split( "=" )[1] + "/eclipse/plugins" );
                    processPluginDir( pluginDir );
                  }
                }
              } catch ( IOException e )
              {
                // A read failure skips the rest of this link file but not the other link files.
                log( "Could not find plugin for link " + link.getName(), e, Project.MSG_ERR );
              }
            }
          }
        }

        log( getPlugins().size() + " help plugins, " + getResources().size() + " tocs, now checking links..." );
        try
        {
          linkCheck();
        } catch ( InterruptedException e )
        {
          throw new BuildException( e );
        } catch ( ExecutionException e )
        {
          throw new BuildException( e );
        }
        ended = System.currentTimeMillis();
        // The report must be generated before the error check below, because generateReport is
        // where errors and warnings are counted.
        generateReport();
        if ( errors > 0 )
          if ( failOnError && errors > 0 )
            throw new BuildException( "Validation failed with " + errors + " errors and " + warnings + (warnings == 1 ? " warning" : " warnings") );
          else
            log( "Validation failed with " + errors + " errors and " + warnings + (warnings == 1 ? " warning" : " warnings"), Project.MSG_ERR );
        else
          log( "Validation completed with no errors and " + warnings + (warnings == 1 ? " warning" : " warnings") );
    }

    /**
     * Builds the report DOM in a fixed section order (plugins, resources, missing, unchecked, then
     * external if enabled), adds root attributes, tallies severities, and writes the XML and
     * stylesheet files.
     */
    private void generateReport() throws TransformerFactoryConfigurationError
    {
        try
        {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument();
        Element root = doc.createElement( "helpcheck" );
        doc.appendChild( root );
        reportPlugins( doc );
        reportResources( doc );
        reportMissing( doc );

        reportUnchecked( doc );

        if ( external )
          reportExternal( doc );

        try
        {
          root.setAttribute( "eclipsedir", eclipseDir.getCanonicalPath() );
        } catch ( IOException e )
        {
          throw new BuildException( "Could not get path for eclipse directory" );
        }
        if ( url != null )
          root.setAttribute( "url", url );

        Date date = new Date();
        date.setTime( started );
        root.setAttribute( "date", when.format( date ) );
        root.setAttribute( "duration", DateUtils.formatElapsedTime( ended - started ) );
        // Whole seconds by integer division; e.g. a run of 61500 ms yields "61".
        root.setAttribute( "seconds", ((ended - started) / 1000) + "" );

        // Every problem of every resource is counted, also in terse mode, where they are not
        // imported into the report. Severity "0" counts as an error and "1" as a warning. Any
        // other severity counts as neither.
        for ( HelpResource resource : getResources().values() )
        {
          if ( !resource.hasErrors() )
            continue;
          NodeList problems = resource.getErrors().getElementsByTagName( "problem" );
          for ( int i = 0; i < problems.getLength(); i++ )
          {
            Element element = (Element) problems.item( i );
            String severity = element.getAttribute( "severity" );
            if ( severity.equals( "0" ) )
              errors++;
            if ( severity.equals( "1" ) )
              warnings++;
          }
        }
        
        // The XML is written before the stylesheet is copied; the processing instruction added
        // there names the same file the copy step creates.
        reportWriteXml( doc );        
        reportWriteStylesheet();
        
        }

        catch ( ParserConfigurationException e )
        {
          throw new BuildException( "Couldn't set up XML parser", e );
        }
    }    

    private void reportPlugins( Document doc )
    {
        Element plugins = doc.createElement( "plugins" );
        // Copying the keys into a TreeSet sorts plugin ids so the report order does not depend on
        // hash order.
        for ( URI plugin : new TreeSet<URI>( getPlugins().keySet() ) )
        {
          Element pluginElement = doc.createElement( "plugin" );
          pluginElement.setAttribute( "name", plugin.toString() );
          plugins.appendChild( pluginElement );
        }
        doc.getDocumentElement().appendChild( plugins );
    }

    /**
     * Adds up every resource's link count into the returned total and into the links attribute,
     * whatever terse is set to.
     */
    private int reportResources( Document doc )
    {
        int linksCount = 0;
        Element resources = doc.createElement( "resources" );
        for ( URI key : new TreeSet<URI>( getResources().keySet() ) )
        {
          linksCount += getResources().get( key ).getLinkCount();
          if ( !isTerse() && getResources().get( key ).hasErrors() )
          {
            // The resource's whole error document is imported as a deep copy, since nodes from
            // another Document cannot be appended directly.
            resources.appendChild( doc.importNode( getResources().get( key ).getErrors().getDocumentElement(), true ) );
          }
        }
        resources.setAttribute( "count", Integer.toString( getResources().size() ) );
        resources.setAttribute( "links", Integer.toString( linksCount ) );
        doc.getDocumentElement().appendChild( resources );
      return linksCount;
    }

    private void reportMissing( Document doc )
    {
        Element missing = doc.createElement( "missing" );
        for ( URI key : new TreeSet<URI>( getResources().keySet() ) )
        {
          // A resource that does not exist is listed with the number of references made to it.
          if ( !getResources().get( key ).isExists() )
          {
            Element link = doc.createElement( "link" );
            link.setAttribute( "resource", key.toString() );
            link.setAttribute( "referencecount", getResources().get( key ).getReferenceCount().toString() );

            missing.appendChild( link );
          }
        }
        doc.getDocumentElement().appendChild( missing );
    }

    private void reportUnchecked( Document doc )
    {
        Element unchecked = doc.createElement( "unchecked" );
        // Iterated without the lock, because linkCheck has already waited for every validating
        // thread to finish.
        for ( URI uri : this.unchecked )
        {
          Element link = doc.createElement( "link" );
          link.setAttribute( "uri", uri.toString() );
          unchecked.appendChild( link );
        }
        doc.getDocumentElement().appendChild( unchecked );
    }

    private void reportExternal( Document doc )
    {
        Element external = doc.createElement( "external" );
        // Entries come out in hash order, not sorted like the other sections.
        for ( URI key : http.keySet() )
        {
          Element link = doc.createElement( "link" );
          link.setAttribute( "url", key.toString() );
          link.setAttribute( "code", Integer.toString( http.get( key ).code ) );
          link.setAttribute( "message", http.get( key ).message );
          external.appendChild( link );
        }
        doc.getDocumentElement().appendChild( external );
    }

    private void reportWriteXml( Document doc )
    {
        try
        {
          Source source = new DOMSource( doc );
          Result result = new StreamResult( new FileOutputStream( new File( reportDir, "helpcheck.xml" ) ) );
          Transformer xformer = TransformerFactory.newInstance().newTransformer();
          xformer.setOutputProperty( OutputKeys.INDENT, "yes" );
          xformer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
          // The stylesheet href is the custom style's bare file name, or helpcheck.xsl by default,
          // matching the name reportWriteStylesheet writes into reportDir.
          ProcessingInstruction pi = doc.createProcessingInstruction( "xml-stylesheet", "type=\"text/xsl\" href=\"" + (style == null ? "helpcheck.xsl" : style.getName()) + "\"" );
          // The instruction must precede the root element, so it is inserted before the document
          // element.
          doc.insertBefore( pi, doc.getDocumentElement() );
          xformer.transform( source, result );
        } catch ( Exception e )
        {
          throw new BuildException( "Problem encountered writing XML result data", e );
        }
    }


    private void reportWriteStylesheet()
    {
        try
        {
          // A custom stylesheet is copied byte by byte under its own name, and the return skips
          // the bundled stylesheet and icons.
          if ( style != null )
          {
            InputStream is = new FileInputStream( style );
            OutputStream os = new FileOutputStream( new File( reportDir, (style == null ? "helpcheck.xsl" : style.getName()) ) );
            int x;
            while ( (x = is.read()) != -1 )
              os.write( x );
            is.close();
            os.close();
            return;
          }
          // Without a custom style, the bundled stylesheet and the three status icons it uses are
          // copied out of the class path.
          copyResource( "helpcheck.xsl", new File( reportDir, "helpcheck.xsl" ) );
          copyResource( "error.gif", new File( reportDir, "error.gif" ) );
          copyResource( "warning.gif", new File( reportDir, "warning.gif" ) );
          copyResource( "ok.gif", new File( reportDir, "ok.gif" ) );
        } catch ( IOException e )
        {
          throw new BuildException( "Problem encountered writing stylesheets", e );
        }
    }

    /**
     * Copies a class path resource one byte at a time to the output file, overwriting any file
     * already there.
     */
    private void copyResource( String resource, File output ) throws IOException
    {
        // A relative name is resolved against this class's package directory on the class path.
        InputStream is = this.getClass().getResourceAsStream( resource );
        OutputStream os = new FileOutputStream( output );
        int x;
        while ( (x = is.read()) != -1 )
          os.write( x );
        is.close();
        os.close();
    }

    /**
     * Holds the status code and message of one external URL check; instances are stored in the
     * static http map and read by reportExternal.
     */
    public static class HttpResult
    {
        public int code;
        public String message;

        public HttpResult( int code, String message )
        {
          this.code = code;
          this.message = message;
        }
    }




    /**
     * Submits one TocChecker per collected resource to a pool of the configured size and waits for
     * all of them.
     */
    private void linkCheck() throws InterruptedException, ExecutionException
    {

        ExecutorService es = Executors.newFixedThreadPool( threads );

        Collection<HelpResource> tocs = getResources().values();
        ArrayList<Callable<TocChecker>> checkers = new ArrayList<Callable<TocChecker>>();
        for ( HelpResource toc : tocs )
          checkers.add( new TocChecker(toc) );
        
      // invokeAll returns only when every checker has finished. get rethrows a checker's failure
      // as ExecutionException, which execute turns into a BuildException. The pool is shut down
      // either way, so its threads end with the task.
      try
      {
        for (Future<TocChecker> future : es.invokeAll(checkers) ) 
          future.get();
      } finally
      {
        es.shutdown();
      }
      
    }

    /**
     * Callable wrapper that runs one resource's validation on a pool thread; it returns itself
     * only to satisfy the Future type.
     */
    public class TocChecker implements Callable<TocChecker>
    {
        HelpResource toc;
        public TocChecker( HelpResource toc )
        {
          this.toc = toc;
        }
        public TocChecker call() throws Exception
        {
          // Exceptions from validate propagate to the Future and surface as ExecutionException in
          // linkCheck.
          toc.validate();
          return this;
        }
    }


    /**
     * Hands each entry of the directory to processPlugin; a failure on one entry is logged, and
     * processing goes on with the next.
     */
    public void processPluginDir( File pluginDir )
    {
        if ( pluginDir.exists() )
        {
          for ( File file : pluginDir.listFiles() )
          {
            try
            {
              processPlugin( file );
            } catch ( Exception e )
            {
              // Logged at the default level, so a malformed plugin does not stop the build, even
              // with failOnError set.
              log( e.getMessage() + " : while processing " + file );
            }
          }
        }
        else
        {
          log( "Eclipse plugins directory does not exist :" + pluginDir, Project.MSG_ERR );
          if ( failOnError )
            throw new BuildException( "Eclipse plugins directory does not exist :" + pluginDir );
        }
    }

    /**
     * Accepts a plugin as an unpacked directory or as a .jar or .zip archive and ignores any other
     * file; the resulting scanner serves later lookups through getResource.
     */
    public void processPlugin( File file ) throws IOException, ParserConfigurationException, SAXException
    {
        log( "Processing plugin " + file.getName(), Project.MSG_VERBOSE );
        ResourceFactory factory = null;
        if ( file.isDirectory() )
        {
          FileSet fs = new FileSet();
          fs.setDir( file );
          // Default excludes are turned off so files Ant normally skips are still reachable as
          // plugin resources.
          fs.setDefaultexcludes( false );
          factory = fs.getDirectoryScanner( getProject() );
        }
        else if ( file.getName().endsWith( ".jar" ) || file.getName().endsWith( ".zip" ) )
        {
          ZipFileSet zs = new ZipFileSet();
          zs.setDefaultexcludes( false );
          zs.setSrc( file );
          factory = zs.getDirectoryScanner( getProject() );
        }
        else
          return;
        Resource pluginxml = factory.getResource( "plugin.xml" );
        // Entries without a plugin.xml are skipped and never registered.
        if ( pluginxml.isExists() )
        {
          InputSource is = new InputSource( pluginxml.getInputStream() );
          DocumentBuilder docBuilder;

          DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
          // External general and parameter entities are not resolved while parsing plugin.xml.
          docBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
          docBuilderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
          docBuilder = docBuilderFactory.newDocumentBuilder();

          Document doc = docBuilder.parse( is );
          Element plugin = doc.getDocumentElement();
          String pluginID = plugin.getAttribute( "id" );
          // The plugin is registered even if it declares no help TOC, so getResource can still
          // resolve links into it.
          getPlugins().put( URI.create( pluginID ), factory );
          NodeList extensions = plugin.getElementsByTagName( "extension" );
          for ( int i = 0; i < extensions.getLength(); i++ )
          {
            Element extension = (Element) extensions.item( i );
            if ( extension.getAttribute( "point" ).equals( "org.eclipse.help.toc" ) )
            {
              // Each TOC's file attribute is joined to the plugin id; e.g. id "doc.user" and file
              // "toc.xml" give the URI "doc.user/toc.xml".
              NodeList tocs = plugin.getElementsByTagName( "toc" );
              for ( int j = 0; j < tocs.getLength(); j++ )
              {
                Element toc = (Element) tocs.item( j );
                String tocid = toc.getAttribute( "file" );
                // The new HelpResource is given this task and is not kept here; the report later
                // reads resources from getResources.
                new HelpResource( this, URI.create( pluginID + "/" + tocid ) );
              }
            }
          }
        }
    }


    /**
     * Records a URI once; the contains check is linear in the list size and runs under the list's
     * lock.
     */
    public void addUnchecked( URI uri )
    {
        synchronized ( unchecked )
        {
          if ( !unchecked.contains( uri ) )
            unchecked.add( uri );
        }
    }

    public void setEclipseDir( File eclipseDir )
    {
        this.eclipseDir = eclipseDir;
    }

    public void setReportDir( File reportDir )
    {
        this.reportDir = reportDir;
    }

    public void setUrl( String url )
    {
        this.url = url;
    }

    public void setStyle( File style )
    {
        this.style = style;
    }

    public boolean isExternal()
    {
        return external;
    }

    public void setExternal( boolean external )
    {
        this.external = external;
    }

    public boolean isTerse()
    {
        return terse;
    }

    public void setTerse( boolean terse )
    {
        this.terse = terse;

    }

    public void setFailOnError( boolean failOnError )
    {
        this.failOnError = failOnError;
    }

    /**
     * Ant calls this for each nested ignore element and then configures the returned object.
     */
    public Ignore createIgnore()
    {
        Ignore ignore = new Ignore();
        ignores.add( ignore );
        return ignore;
    }

    public Illegal createIllegal()
    {
        Illegal illegal = new Illegal();
        illegals.add( illegal );
        return illegal;
    }

    public ConcurrentHashMap<URI, ResourceFactory> getPlugins()
    {
        return plugins;
    }

    public ConcurrentHashMap<URI, HelpResource> getResources()
    {
        return resources;
    }

    public ArrayList<Ignore> getIgnores()
    {
        return ignores;
    }

    public ArrayList<Illegal> getIllegals()
    {
        return illegals;
    }

    /**
     * Returns the static map, so callers on any instance see the same entries.
     */
    public ConcurrentHashMap<URI, HttpResult> getHttp()
    {
        return http;
    }


    public void setThreads( int threads )
    {
        this.threads = threads;
    }

    /**
     * Splits the URI path at its first slash into a plugin id and a resource name within that
     * plugin; e.g. "doc.user/html/a.html" looks up "html/a.html" in plugin "doc.user".
     */
    public Resource getResource( URI uri )
    {
        // A path with no slash has no resource part, so null is returned.
        if ( uri.getPath().indexOf( '/' ) == -1 )
          return null;

        URI pluginID = URI.create( uri.getPath().substring( 0, uri.getPath().indexOf( '/' ) ) );
        String resourceName = uri.getPath().substring( uri.getPath().indexOf( '/' ) + 1 );

        // Links into plugins not found during scanning resolve to null rather than throwing.
        if ( !getPlugins().containsKey( pluginID ) )
        {
          return null;
        }
        return getPlugins().get( pluginID ).getResource( resourceName );
    }

}
