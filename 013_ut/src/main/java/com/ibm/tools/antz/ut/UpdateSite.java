/*
 * Builds an update site from a folder of feature archives. execute checks the dest and features
 * attributes, creates dest with its features and plugins subfolders, and starts a site DOM whose
 * root may carry a description from the nested Description element. Each jar in the features
 * folder is handed to addFeature, which reads the feature.xml inside it, appends a matching
 * feature entry to the site DOM, and copies the jar and the plugin jars it lists into dest. Only
 * after every archive is processed does writeDOM serialize the DOM to site.xml.
 */
package com.ibm.tools.antz.ut;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdateSite extends Task {
    /**
     * Root of the generated site; required, and created together with its features and plugins
     * subfolders when missing.
     */
    private File dest = null;

    /**
     * Folder of feature jars; its parent folder is where the plugins subfolder holding the listed
     * plugin jars is looked for.
     */
    private File features = null;

    /**
     * Set only through createDescription; when null, the site root gets no description element.
     */
    private Description description = null;

    @Override
    public void execute() {
        try {
            if (dest == null)
                throw new BuildException("Dest attribute for creating update site must be set.");
            // features must be an existing directory, not just a path that was set.
            if (features == null || !(features.exists() && features.isDirectory()))
                throw new BuildException("Features directory not specified or does not exist/not a directory.");

            dest.mkdirs();
            (new File(dest, "features")).mkdirs();
            (new File(dest, "plugins")).mkdirs();

            Document doc = createSiteDOM();

            // Entries are handled in the order listFiles returns them, which is also the order of
            // the feature entries in site.xml.
            for (File feature : features.listFiles()) {
                // A directory is reported as an error but skipped without failing the build; a
                // non-jar file only draws a warning.
                if (feature.isDirectory()) {
                    log("Only feature archives (*.jar) are supported by the updatesite task.", Project.MSG_ERR);
                }
                else {
                    if (feature.getName().endsWith(".jar")) {
                        addFeature(doc, feature);
                    }
                    else
                        log(feature + " is not a feature archive, ignored", Project.MSG_WARN);
                }
            }

            File siteXML = new File(dest, "site.xml");
            log("Writing " + siteXML, Project.MSG_VERBOSE);
            writeDOM(doc, siteXML);
        }
        catch (IOException e) {
            // Any of the four checked failures, from one bad archive to an unwritable site.xml,
            // stops the whole task.
            throw new BuildException("Exception caught creating feature", e);
        }
        catch (TransformerException e) {
            throw new BuildException("Exception caught creating feature", e);
        }
        catch (ParserConfigurationException e) {
            throw new BuildException("Exception caught creating feature", e);
        }
        catch (SAXException e) {
            throw new BuildException("Exception caught creating feature", e);
        }
    }

    /**
     * Adds one feature archive to the site by reading its feature.xml, recording it in doc, then
     * copying the jar and its plugins into dest. An archive without feature.xml is logged as an
     * error and skipped, leaving doc unchanged.
     */
    private void addFeature(final Document doc, final File featureJar) throws ParserConfigurationException, SAXException,
                                                                      IOException {
        log("Processing file " + featureJar.getName(), Project.MSG_DEBUG);
        final JarFile jar = new JarFile(featureJar);
        final JarEntry featureXML = jar.getJarEntry("feature.xml");
        if (featureXML == null) {
            log(featureJar.getName() + " is invalid, it does not contain feature.xml", Project.MSG_ERR);
            jar.close();
            return;
        }

        final InputStream is = jar.getInputStream(featureXML);
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs from the parsed feature.xml
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document feature = docBuilder.parse(is);

        // getAttribute yields an empty string when the root lacks id or version, and that empty
        // value is copied into the site entry as is.
        String featureID = feature.getDocumentElement().getAttribute("id");
        String featureVersion = feature.getDocumentElement().getAttribute("version");

        Element featureElement = doc.createElement("feature");
        featureElement.setAttribute("id", featureID);
        featureElement.setAttribute("version", featureVersion);
        // The url is relative to site.xml and points to where the jar is copied just below.
        featureElement.setAttribute("url", "features/" + featureJar.getName());
        doc.getDocumentElement().appendChild(featureElement);
        is.close();

        final File destFeatureJar = new File(dest, "features/" + featureJar.getName());
        Util.copyFile(featureJar, destFeatureJar);

        log("Feature " + featureID + " version " + featureVersion + " added to update site.");

        // now copy across the plugins
        NodeList plugins = feature.getElementsByTagName("plugin");
        for (int i = 0; i < plugins.getLength(); i++) {
            Element plugin = (Element) plugins.item(i);
            // Plugin jars are expected as id_version.jar in the plugins folder beside the features
            // folder; for id a.b and version 2.1 the file is plugins/a.b_2.1.0.jar under the
            // parent of features.
            final File pluginFile = new File(features.getParentFile(),
                                       "plugins/" + plugin.getAttribute("id") + "_" +
                                               calcVersion(plugin.getAttribute("version")) + ".jar");
            // A missing plugin jar is only logged, so the feature stays listed and site.xml is
            // still written.
            if (pluginFile.exists()) {
                final File sitePluginFile = new File(dest, "plugins/" + pluginFile.getName());
                Util.copyFile(pluginFile, sitePluginFile);
                log("Plugin " + plugin.getAttribute("id") + " in Feature " + featureID + " added to update site.");
            }
            else
                log("Plugin " + pluginFile.getName() + " does not exist for feature " + featureID, Project.MSG_ERR);
        }

        jar.close();
    }

    /**
     * Creates the empty site document: a site root element with an optional description child
     * holding the nested element's url attribute and trimmed text.
     */
    private Document createSiteDOM() throws ParserConfigurationException {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        final DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.newDocument();

        final Element siteElement = document.createElement("site");
        document.appendChild(siteElement);

        if (description != null) {
            final Element descriptionElement = document.createElement("description");
            if (description.getURL() != null)
                descriptionElement.setAttribute("url", description.getURL().toString());
            // text defaults to an empty string, so a description with only a url still gets an
            // empty text node.
            if (description.getText() != null)
                descriptionElement.appendChild(document.createTextNode(description.getText().trim()));
            siteElement.appendChild(descriptionElement);
        }

        return document;
    }

    private void writeDOM(final Document doc, final File siteFile) throws TransformerException, IOException {
        final OutputStream os = new FileOutputStream(siteFile);

        Source source = new DOMSource(doc);
        Result result = new StreamResult(os);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer xformer = transformerFactory.newTransformer();
        // Indents the output so site.xml is readable, since the built DOM holds no whitespace
        // nodes of its own.
        xformer.setOutputProperty(OutputKeys.INDENT, "yes");
        xformer.transform(source, result);
        os.flush();
        os.close();
    }

    /**
     * Pads a plugin version to three dot-separated parts, with missing second and third parts
     * becoming 0: "2" becomes "2.0.0" and "3.1" becomes "3.1.0". The split limit of 3 keeps
     * anything after the third dot inside the last part, so "1.2.3.final" comes back unchanged.
     */
    private String calcVersion(String pluginVersion) {
        String[] version = pluginVersion.split("\\.", 3);
        String[] outVersion = new String[] { "1", "0", "0" };

        System.arraycopy(version, 0, outVersion, 0, version.length);

        return outVersion[0] + "." + outVersion[1] + "." + outVersion[2];
    }

    /**
     * Ant calls this for a nested description element; each call replaces the previous
     * description.
     */
    public Description createDescription() {
        description = new Description();
        return description;
    }

    public void setDest(File dest) {
        this.dest = dest;
    }

    public void setFeatures(File features) {
        this.features = features;
    }

    /**
     * Nested description element holding an optional url attribute and body text.
     */
    public class Description {
        private URL url = null;

        private String text = "";

        /**
         * Replaces any earlier text rather than appending to it.
         */
        public void addText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        /**
         * A malformed URL fails when the attribute is set, as a BuildException carrying the
         * parser's message.
         */
        public void setURL(String url) {
            try {
                this.url = new URL(url);
            }
            catch (MalformedURLException e) {
                throw new BuildException(e.getMessage());
            }
        }

        public URL getURL() {
            return url;
        }
    }
}
