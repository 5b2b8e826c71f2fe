// Stand-in for an outside library (not served by any registry): parses XML with the JDK's own
// parser into XElem trees. Only the members this project calls.
package javax.baja.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class XParser
{
  public static XParser make(String xmlText)
  {
    return new XParser(new ByteArrayInputStream(xmlText.getBytes(StandardCharsets.UTF_8)));
  }

  public static XParser make(InputStream in)
  {
    return new XParser(in);
  }

  public static XParser make(File file)
    throws Exception
  {
    return new XParser(new FileInputStream(file));
  }

  private XParser(InputStream in)
  {
    this.in = in;
  }

  /**
   * Parse the whole document and return its root element.
   */
  public XElem parse()
    throws Exception
  {
    try (InputStream is = in)
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return new XElem(factory.newDocumentBuilder().parse(is).getDocumentElement());
    }
  }

  private final InputStream in;
}
