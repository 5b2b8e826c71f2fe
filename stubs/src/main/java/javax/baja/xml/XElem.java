// Stand-in for an outside library (not served by any registry): a read-only view of one XML
// element, over the JDK's DOM. Only the members this project calls.
package javax.baja.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XElem
{
  XElem(Element element)
  {
    this.element = element;
  }

  public String name()
  {
    return element.getTagName();
  }

  /**
   * The attribute's value; throws when the element has no such attribute.
   */
  public String get(String name)
  {
    String value = get(name, null);
    if (value == null)
      throw new IllegalArgumentException("Missing attribute '" + name + "' in <" + name() + ">");
    return value;
  }

  public String get(String name, String def)
  {
    return element.hasAttribute(name) ? element.getAttribute(name) : def;
  }

  public int geti(String name, int def)
  {
    String value = get(name, null);
    return value == null ? def : Integer.parseInt(value.trim());
  }

  public long getl(String name, long def)
  {
    String value = get(name, null);
    return value == null ? def : Long.parseLong(value.trim());
  }

  public boolean getb(String name, boolean def)
  {
    String value = get(name, null);
    return value == null ? def : Boolean.parseBoolean(value.trim());
  }

  /**
   * The first child element of that name, or null.
   */
  public XElem elem(String name)
  {
    XElem[] found = elems(name);
    return found.length == 0 ? null : found[0];
  }

  public XElem[] elems()
  {
    return elems(null);
  }

  /**
   * The child elements of that name (all of them for null); never null.
   */
  public XElem[] elems(String name)
  {
    List<XElem> result = new ArrayList<>();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && (name == null || name.equals(((Element)n).getTagName())))
        result.add(new XElem((Element)n));
    }
    return result.toArray(new XElem[0]);
  }

  /**
   * Print the element and its children to standard out.
   */
  public void dump()
  {
    dump("");
  }

  private void dump(String indent)
  {
    StringBuilder line = new StringBuilder(indent).append('<').append(name());
    NamedNodeMap attrs = element.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
      line.append(' ').append(attrs.item(i).getNodeName()).append("=\"").append(attrs.item(i).getNodeValue()).append('"');
    XElem[] kids = elems();
    System.out.println(line.append(kids.length == 0 ? "/>" : ">"));
    if (kids.length == 0)
      return;
    for (XElem kid : kids)
      kid.dump(indent + "  ");
    System.out.println(indent + "</" + name() + ">");
  }

  private final Element element;
}
