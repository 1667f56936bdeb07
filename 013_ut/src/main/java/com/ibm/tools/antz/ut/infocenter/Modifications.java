/*
 * Nested modifications element that adds nothing to the behaviour inherited from Files.
 */
package com.ibm.tools.antz.ut.infocenter;

import org.apache.tools.ant.Task;

public class Modifications extends Files {
    public Modifications(Task parent) { super(parent); }
}
