/*
 * The application and version ids of a liverebel.xml descriptor, whose file format is
 * <application><name>APP</name><version>VER</version></application>. Reads the file with the
 * JDK's DOM parser and writes it back with its text escaped.
 */
package com.talnolio.liverebel.util;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class LiveRebelXml {

  private final String applicationId;
  private final String versionId;

  public LiveRebelXml(String applicationId, String versionId) {
    this.applicationId = applicationId;
    this.versionId = versionId;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public String getVersionId() {
    return versionId;
  }

  /**
   * Returns the descriptor as XML text; a null id leaves its element out.
   */
  public String toXml() {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application>"
        + element("name", applicationId) + element("version", versionId) + "</application>\n";
  }

  private static String element(String tag, String text) {
    if (text == null) {
      return "";
    }
    String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    return "<" + tag + ">" + escaped + "</" + tag + ">";
  }

  /**
   * Reads a descriptor; a missing element gives a null id, and text that is not XML an IOException.
   */
  static LiveRebelXml parse(InputStream in, String source) throws IOException {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
      return new LiveRebelXml(text(doc, "name"), text(doc, "version"));
    }
    catch (SAXException e) {
      throw new IOException("Invalid liverebel.xml in " + source + ": " + e.getMessage(), e);
    }
    catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String text(Document doc, String tag) {
    NodeList nodes = doc.getDocumentElement().getElementsByTagName(tag);
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
  }
}
