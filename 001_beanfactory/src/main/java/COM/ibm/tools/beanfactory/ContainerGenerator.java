/*
 * Produces the source, HTML and manifest files of a generated bean container by copying template
 * files line by line and replacing placeholder tokens with values read from
 * BeanFactory.projectinfo. Each generate method builds a template path in the template directory
 * and an output path in the project directory, checks the template, creates the directory, and
 * hands both paths to generateFile, which runs every line through replaceTokens. main chains this
 * into compiling the generated applet and creating an instance of the compiled class through
 * loadAndCreateInstance. The project settings must be in place before any method runs, because
 * every call reads them.
 */
package COM.ibm.tools.beanfactory;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

public class ContainerGenerator{
  
  /**
   * Static switch read by debug; while it is false, debug messages are discarded.
   */
  private static boolean debug = false;
  /**
   * Placeholders match only as whole tokens, so each one must sit between delimiters of the
   * tokenizer in replaceTokens or at the ends of a line.
   */
  private static final String containerPathToken  = "#CONTAINER_CLASS_PATH#";
  private static final String appletArchivesToken = "#ARCHIVE_LIST#";
  private static final String appletHeightToken   = "#APPLET_HEIGHT#";
  private static final String appletWidthToken    = "#APPLET_WIDTH#";
  private static final String beanInfoToken       = "#BEAN_INFO_NAME#";
  private static final String beanIconToken       = "#BEAN_ICON_NAME#";
  private static final String containerNameToken  = "#CONTAINER_NAME#";
  private static final String packageNameToken    = "#PACKAGE_NAME#";
  private static final String appletNameToken     = "#APPLET_NAME#";
  private static final String containerClassName  = "BeanContainer";
  private static final String containerAppletName = "BeanContainerApplet";

  /**
   * Generates the applet source and compiles it in the project directory, then creates an instance
   * only when both the generation and the compile returned a path.
   */
  public static void main(String[] args){
    String path  = ContainerGenerator.generateAppletFile();
    if( path != null ){
      String classpath = 
        BeanFactoryUtil.compileFile( path, BeanFactory.projectinfo.getProjectDir() );
      if( classpath != null )
        ContainerGenerator.loadAndCreateInstance( classpath );
    }
  }// end main

  
  /**
   * Returns the line unchanged unless it contains a placeholder; otherwise it rebuilds the line
   * token by token, swapping each placeholder for its project value.
   */
  private static String replaceTokens( String line ){

    String packageName     = BeanFactory.projectinfo.getPackageName();
    String projectName     = BeanFactory.projectinfo.getProjectName();
    String appletName      = projectName + "Applet";
    String beaninfoName    = projectName + "BeanInfo";
    String projectIcon     = BeanFactory.projectinfo.getProjectIcon();
    Dimension projectSize  = BeanFactory.projectinfo.getProjectSize();
    String appletWidth     = String.valueOf( projectSize.width );
    String appletHeight    = String.valueOf( projectSize.height );
    String archives        = BeanFactory.projectinfo.getProjectArchives();
    // Turns the package name into a class file path; for example, package com.x and project Foo
    // give com/x/Foo.class.
    String containerClass  = 
        packageName.replace('.','/') + "/" + projectName + ".class";
    
    // The indexOf checks are only a quick filter: a placeholder joined to other characters, such
    // as #APPLET_NAME#X, passes this test but is not replaced by the exact token match below.
    boolean packageNameFound     = ( line.indexOf(packageNameToken)  != -1 );
    boolean containerNameFound   = ( line.indexOf(containerNameToken) != -1 );
    boolean appletNameFound      = ( line.indexOf(appletNameToken)  != -1 );
    boolean beaninfoNameFound    = ( line.indexOf(beanInfoToken)  != -1 );
    boolean beanIconNameFound    = ( line.indexOf(beanIconToken)  != -1 );
    boolean archivesFound        = ( line.indexOf(appletArchivesToken)  != -1 );
    boolean heightFound          = ( line.indexOf(appletHeightToken)  != -1 );
    boolean widthFound           = ( line.indexOf(appletWidthToken)  != -1 );
    boolean containerClassFound  = ( line.indexOf(containerPathToken)  != -1 );

    if( (packageNameFound == true)   || 
        (containerNameFound == true) ||
        (appletNameFound == true)    ||
        (beaninfoNameFound == true)  ||
        (beanIconNameFound == true)  ||
        (archivesFound == true)      ||
        (heightFound == true)        ||
        (widthFound == true)         ||
        (containerClassFound == true)
       ){
      debug( "replaceTokens token matched line: " + line );
      // recreate a string from token ( including delimiters )
      String newstring = "";
      // The final true returns delimiters as tokens, so spaces and punctuation survive the
      // rebuild; for example, package #PACKAGE_NAME#; splits into package, a space, #PACKAGE_NAME#
      // and ;, and becomes package a.b; for package a.b.
      StringTokenizer t = new StringTokenizer( line, " \t\n\r:=();.\"", true );
      while( t.hasMoreTokens() == true ){
        String s = t.nextToken();
        
        if ( s.equals( packageNameToken ) )
          s = packageName;
        else if ( s.equals( containerNameToken ) )
          s = projectName;
        else if ( s.equals( appletNameToken ) )
          s = appletName;
        else if ( s.equals( beanInfoToken ) )
          s = beaninfoName;
        else if ( s.equals( beanIconToken ) )
          s = projectIcon;
        else if ( s.equals( appletArchivesToken ) )
          s = archives;
        else if ( s.equals( appletHeightToken ) )
          s = appletHeight;
        else if ( s.equals( appletWidthToken ) )
          s = appletWidth;
        else if ( s.equals( containerPathToken ) )
          s = containerClass;
          
        newstring += s;
      }// end while
      line = newstring;
    } // end if 

    return line;
  }
  
  /**
   * Writes the project's applet source from the BeanContainerApplet.java template and returns its
   * path, or null when the template is not a valid file or the project directory cannot be used.
   */
  public static String generateAppletFile(){
    String templateDir = BeanFactory.projectinfo.getTemplateDir();
    String dir         = BeanFactory.projectinfo.getProjectDir();
    String pname       = BeanFactory.projectinfo.getProjectName();
    String templatePath  =  templateDir + File.separator + containerAppletName + ".java";
    String outputPath  =  dir + File.separator + pname + "Applet.java";
    File tf   = new File( templatePath );
    File of   = new File( outputPath );
    File dirf = new File( dir );  
    if( BeanFactoryUtil.isValidFile( tf ) == false ){
        return null;    
    }else{
      // mkdirs runs before the directory check, so a missing project directory is created first;
      // its result is ignored and isValidDir decides.
      dirf.mkdirs();
      if( BeanFactoryUtil.isValidDir( dirf ) == false ){
        return null;
      }
    }
    generateFile( tf, of );
    // The path is returned even if generateFile hit an IOException, because that method only
    // prints such errors.
    return outputPath;
  }// end generateAppletFile

  /**
   * Same steps as generateAppletFile, but the BeanContainer.java template is written as the
   * project name plus .java, matching the class path used for the container path placeholder.
   */
  public static String generateContainerFile(){
    String templateDir = BeanFactory.projectinfo.getTemplateDir();
    String dir         = BeanFactory.projectinfo.getProjectDir();
    String pname       = BeanFactory.projectinfo.getProjectName();
    String templatePath  =  templateDir + File.separator + containerClassName + ".java";
    String outputPath  =  dir + File.separator + pname + ".java";
    File tf   = new File( templatePath );
    File of   = new File( outputPath ); 
    File dirf = new File( dir );  
    if( BeanFactoryUtil.isValidFile( tf ) == false ){
        return null;    
    }else{
      dirf.mkdirs();
      if( BeanFactoryUtil.isValidDir( dirf ) == false ){
        return null;
      }
    }
    generateFile( tf, of );
    return outputPath;
  }// end generateContainerFile

  /**
   * Writes the applet HTML page from the BeanContainerApplet.html template, with the same checks
   * and null results as the other generate methods.
   */
  public static String generateHtmlFile(){
    String templateDir = BeanFactory.projectinfo.getTemplateDir();
    String dir         = BeanFactory.projectinfo.getProjectDir();
    String pname       = BeanFactory.projectinfo.getProjectName();
    String templatePath  =  templateDir + File.separator + containerAppletName + ".html";
    String outputPath  =  dir + File.separator + pname + "Applet.html";
    File tf   = new File( templatePath );
    File of   = new File( outputPath );
    File dirf = new File( dir );  
    if( BeanFactoryUtil.isValidFile( tf ) == false ){
        return null;    
    }else{
      dirf.mkdirs();
      if( BeanFactoryUtil.isValidDir( dirf ) == false ){
        return null;
      }
    }
    generateFile( tf, of );
    return outputPath;
  }// end generateHtmlFile
  
  /**
   * Writes the BeanInfo source, named after the project, from the BeanContainerBeanInfo.java
   * template.
   */
  public static String generateBeanInfoFile(){
    String templateDir = BeanFactory.projectinfo.getTemplateDir();
    String dir         = BeanFactory.projectinfo.getProjectDir();
    String pname       = BeanFactory.projectinfo.getProjectName();
    String templatePath  =  templateDir + File.separator + containerClassName + "BeanInfo.java";
    String outputPath  =  dir + File.separator + pname + "BeanInfo.java";
    File tf   = new File( templatePath );
    File of   = new File( outputPath );
    File dirf = new File( dir );  
    if( BeanFactoryUtil.isValidFile( tf ) == false ){
        return null;    
    }else{
      dirf.mkdirs();
      if( BeanFactoryUtil.isValidDir( dirf ) == false ){
        return null;
      }
    }
    generateFile( tf, of );
    return outputPath;
  }// end generateBeanInfoFile


  /**
   * Writes the manifest under the fixed name manifest.tmp, so the project name is not read here
   * and each project directory holds a single manifest.
   */
  public static String generateManifestFile(){
    String templateDir = BeanFactory.projectinfo.getTemplateDir();
    String dir         = BeanFactory.projectinfo.getProjectDir();
    String templatePath  =  templateDir + File.separator + containerClassName + "Manifest.tmp";
    String outputPath  =  dir + File.separator + "manifest.tmp";
    File tf   = new File( templatePath );
    File of   = new File( outputPath );
    File dirf = new File( dir );  
    if( BeanFactoryUtil.isValidFile( tf ) == false ){
        return null;    
    }else{
      dirf.mkdirs();
      if( BeanFactoryUtil.isValidDir( dirf ) == false ){
        return null;
      }
    }
    generateFile( tf, of );
    return outputPath;
  }// end generateManifestFile
  
 
  /**
   * Copies inf to outf line by line through replaceTokens; outf is overwritten, and any
   * IOException is printed rather than thrown, which can leave a partial output file.
   */
  public static void generateFile( File inf, File outf ){
    BufferedReader bfr = null;
    BufferedWriter bfw = null;
    try{
      bfr = new BufferedReader( new FileReader( inf ) );
      bfw = new BufferedWriter( new FileWriter( outf ) );
  
      String line = bfr.readLine();  
      while( line != null ){
        String buffer = ContainerGenerator.replaceTokens( line );
        bfw.write( buffer, 0, buffer.length() );
        // readLine strips line terminators, so newLine writes the platform separator after every
        // line, including the last.
        bfw.newLine();
        line = bfr.readLine();
      }// end while
    }catch( IOException e ){
      System.err.println( "ContainerGenerator caught IOException: " + e.getMessage() );
    }finally{
      // Both streams are closed in finally whether or not the copy succeeded, and closing the
      // writer also flushes the buffered text.
      try{
        if( bfr != null )
          bfr.close();
        if( bfw != null )
          bfw.close();
      }catch( IOException e ){
        System.err.println( "ContainerGenerator caught IOException: " + e.getMessage() );
      }
    }// end finally
  }
  
  
  /**
   * Returns a new instance of the class in the given class file, or null when the path is not a
   * valid file or when finding, loading or instantiating the class fails.
   */
  public static Object loadAndCreateInstance( String path ){
    Object o = null;
    File f = new File( path );
    if( BeanFactoryUtil.isValidFile( f ) == true ){
      try{
        SimpleClassLoader scl = SimpleClassLoader.ourLoader;
        debug( "looking for classname:" + BeanFactoryUtil.classFileToClassName( path ) ); 
        // A class the shared loader already knows under the name derived from the path is reused;
        // the file is loaded only when no such class is found.
        Class c = scl.findClass( BeanFactoryUtil.classFileToClassName( path ) );
        if( c == null )
          c = scl.loadFromFile( path );
            
        // newInstance needs an accessible no-argument constructor; any failure goes to the catch
        // and leaves the result null.
        o =  c.newInstance();
      }catch( Exception e ){
        System.err.println( "ContainerGenerator caught " + e );
      }
    }// end if
    return o;
  }// loadAndCreateInstance
  
  private static void debug( String msg ){
    if( debug == true )
      System.err.println( "ContainerGenerator:: " + msg );
    
  }// end debug
}// end ContainerGenerator
