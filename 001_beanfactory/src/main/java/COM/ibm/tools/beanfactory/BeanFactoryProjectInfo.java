package COM.ibm.tools.beanfactory;

import java.awt.Dimension;
import java.io.File;
import java.util.Hashtable;

/**
 *  This class contains the public information about a given project.
 *  It keeps a hashtable of properties.  The public interface defines getters
 *  and setters that can be used to answer questions about the state of the project
 */

public class BeanFactoryProjectInfo
{

/**
*  Default constructor
*/
    public BeanFactoryProjectInfo()
    {
        initialize();
    }
/**
 * contains the logic to initialize the project information hashtable with
 * defaults derived from the current working directory
 */
    protected void initialize()
    {
        String user = System.getProperty("user.dir");
        projectInfo.put("beanfactory.project.name", "");
        projectInfo.put("beanfactory.project.size", new Dimension(200, 200));
        projectInfo.put("beanfactory.project.dir", user);
        projectInfo.put("beanfactory.project.package", "mybean");
        projectInfo.put("beanfactory.project.icon", "beanicon.gif");
        projectInfo.put("beanfactory.project.archives", "");
        projectInfo.put("beanfactory.template.dir", user +  File.separator + "templates");
        projectInfo.put("beanfactory.temp.dir", user +  File.separator + "tmp");
        projectInfo.put("beanfactory.temp.serfile", user +  File.separator + "tmp" + 
                        File.separator + "___comp_ROOT.ser");
        projectInfo.put("beanfactory.temp.hookupdir", "tmp" + File.separator +
                        "sun" + File.separator + "beanbox" + File.separator);
        projectInfo.put("beanfactory.jar.dir", user +  File.separator + "beans");
        projectInfo.put("beanfactory.jars.configfile", user +  File.separator + "beans" + 
                        File.separator + ".beans");
    }
/**
* under the noun "jars", get the filename that contains the beanfactory loaded jar list.
*/
    public String getConfigFile()
    {
        return (String)projectInfo.get("beanfactory.jars.configfile");
    }
/**
 * under the noun "temp", get the temporary directory.
 */
    public String getTmpDir()
    {
        return (String)projectInfo.get("beanfactory.temp.dir");
    }
/**
 *  accessor defined on temporary directory
 */
    public void setTmpDir(String tmpdir)
    {
        projectInfo.put("beanfactory.temp.dir", tmpdir);
    }

/**
 * get the path to the hookup directory containing the hookup management files
 */
    public String getHookupDir()
    {
        return (String)projectInfo.get("beanfactory.temp.hookupdir");
    }
/**
 * get the full path to the temporary serialized file.
 */
    public String getSerFile()
    {
        return (String)projectInfo.get("beanfactory.temp.serfile");
    }

/**
* get the directory from which templates are maintained (export functionality)
*/
    public String getTemplateDir()
    {
        return (String)projectInfo.get("beanfactory.template.dir");
    }
/**
 * set the directory from which templates are to be maintained (export functionality)
 */
    public void setTemplateDir(String dir)
    {
        projectInfo.put("beanfactory.template.dir", dir);
    }
/**
 * gets the current directory for loading of bean files (jar files)
 */
    public String getJarDir()
    {
        return (String)projectInfo.get("beanfactory.jar.dir");
    }
/**
 * sets the current directory for loading of bean files (jar files)
 */
    public void setJarDir(String jardir)
    {
        projectInfo.put("beanfactory.jar.dir", jardir);
    }
/**
 * get the current project directory (top level)
 */
    public String getProjectDir()
    {
        return (String)projectInfo.get("beanfactory.project.dir");
    }
/**
 * set the current project directory (top level)
 */
    public void setProjectDir(String projdir)
    {
        projectInfo.put("beanfactory.project.dir", projdir);
    }
/**
* gets the filenames of the project archives
*/
    public String getProjectArchives()
    {
        return (String)projectInfo.get("beanfactory.project.archives");
    }
/**
 * set the names of the project archives
 */
    public void setProjectArchives(String projarchives)
    {
        projectInfo.put("beanfactory.project.archives", projarchives);
    }
/**
* get the name of the project's icon 
*/
    public String getProjectIcon()
    {
        return (String)projectInfo.get("beanfactory.project.icon");
    }
/**
 * set the icon's name
 */
    public void setProjectIcon(String icon)
    {
        projectInfo.put("beanfactory.project.icon", icon);
    }

/**
* get the size of the bean when instantiated
*/
    public Dimension getProjectSize()
    {
        return (Dimension)projectInfo.get("beanfactory.project.size");
    }
/**
 * set the size of the bean to be instantiated
 */
    public void setProjectSize(Dimension size)
    {
        projectInfo.put("beanfactory.project.size", size);
    }
/**
*  get the name of the project
*/
    public String getProjectName()
    {
        return (String)projectInfo.get("beanfactory.project.name");
    }

/**
 * set the name of the java package
 */
    public void setPackageName(String pkgname)
    {
        projectInfo.put("beanfactory.project.package", pkgname);
    }
/**
 * get the name of the java package
 */
    public String getPackageName()
    {
        return (String)projectInfo.get("beanfactory.project.package");
    }
/**
 * set the name of the project
 */
    public void setProjectName(String name)
    {
        projectInfo.put("beanfactory.project.name", name);
    }

/**
 * hold all properties and descriptions for beanfactory project
 */
    Hashtable projectInfo = new Hashtable();

    
}
