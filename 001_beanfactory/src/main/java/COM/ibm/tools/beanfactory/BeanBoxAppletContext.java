/*
 * Gives one target applet an applet environment. Images fetched by URL are cached and built
 * through the target, and named input streams are kept in a map; navigation, status and lookup by
 * name do nothing or return null.
 */
package COM.ibm.tools.beanfactory;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.image.ImageProducer;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class BeanBoxAppletContext implements AppletContext {

    private static boolean debug = false;

    BeanBoxAppletContext(Applet target) {
	this.target = target;
    }

    public AudioClip getAudioClip(URL url) {
	try {
	  // Any failure, including content that is not an AudioClip, returns null.
	  return  (AudioClip)url.getContent();
	} catch (Exception e) {
	    return null;
	}
    }



    /**
     * A cache hit skips the fetch, while null content or any exception returns null and caches
     * nothing.
     */
    public synchronized Image getImage(URL url) {
	debug("getImage for url " + url);

	// check in cache
	Object o = imageCache.get(url);
	if (o != null) {
	    return (Image)o;
	}

	// get the image from url
	try {
	    o = url.getContent();
	    if (o == null) {
		return null;
	    }
	    if (o instanceof Image) {
		imageCache.put(url, o);
		return (Image) o;
	    }

	    // Content that is not already an Image is cast to ImageProducer; a failed cast lands in
	    // the catch and returns null.
	    Image img = target.createImage((ImageProducer)o);
	    imageCache.put(url, img);
	    return img;
	} catch (Exception ex) {
	    return null;
	}
    }

    public Applet getApplet(String name) {
	return null;
    }

    /**
     * Only the target applet is listed.
     */
    public Enumeration getApplets() {
	Vector applets = new Vector();
	applets.addElement(target);
	return applets.elements();
    }

    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }

    public void showStatus(String status) {
    }

    public void setStream(String key, java.io.InputStream stream) {
	// A null stream removes the key, so getStream then returns null for it.
	if (stream == null)
	    streams.remove(key);
	else
	    streams.put(key, stream);
    }

    public java.io.InputStream getStream(String key) {
	return (java.io.InputStream)streams.get(key);
    }

    public java.util.Iterator getStreamKeys() {
	return streams.keySet().iterator();
    }

    Applet target;
    Hashtable imageCache = new Hashtable();
    Hashtable streams = new Hashtable();

    private static void debug(String message) {
        if (debug) {
            System.err.println("BeanBoxAppletContext:: "+message);
        }
    }

}
