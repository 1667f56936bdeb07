package COM.ibm.tools.beanfactory;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

/**
 * The stub of an applet bean: its context, code base and document base.
 */
@SuppressWarnings("removal")
class BeanBoxAppletStub implements AppletStub {
    transient boolean active;
    transient Applet target;
    transient AppletContext context;
    transient URL codeBase;
    transient URL docBase;

    BeanBoxAppletStub(Applet target, AppletContext context, URL codeBase, URL docBase) {
        this.target = target;
        this.context = context;
        this.codeBase = codeBase;
        this.docBase = docBase;
    }

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return docBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    /** A bean applet has no page, so it has no parameters. */
    public String getParameter(String name) {
        return null;
    }

    public AppletContext getAppletContext() {
        return context;
    }

    public void appletResize(int width, int height) {
        target.setSize(width, height);
    }
}
