/*
 * Nested scripts element with an optional ini file. It passes the ini file's absolute path as
 * scripts.ini, and sets scriptsfiles to true when the inherited copy field is set.
 */
package com.ibm.tools.antz.ut.infocenter;

import java.io.File;

import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Ant;

public class Scripts extends Files {
    public Scripts(Task parent) { super(parent); }

    private File scripts_ini = null;

    public File getIni() { return scripts_ini;  }
    public void setIni(File scripts_ini) { this.scripts_ini = scripts_ini; }

    public void validate() {}
    public void addProperties(Ant ant) { MakeInfocenter.addPropertyToAnt(ant, "scripts.ini", scripts_ini.getAbsolutePath()); if (copy!=null) MakeInfocenter.addPropertyToAnt(ant, "scriptsfiles", "true"); }
}
