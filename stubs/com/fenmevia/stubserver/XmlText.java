/*
 * Part of the stand-in for the image-processing server (see ImageProcessingServerStub): writes the
 * reply XML compact (no whitespace between tags, which XmlResponseParser's Company_Data and
 * Parameter_Name/Parameter_Value rules need) and reads request elements.
 */
package com.fenmevia.stubserver;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

final class XmlText {

    private final StringBuilder xml = new StringBuilder();

    XmlText open(String name) {
        xml.append('<').append(name).append('>');
        return this;
    }

    XmlText close(String name) {
        xml.append("</").append(name).append('>');
        return this;
    }

    /** A leaf element; a null or empty value writes nothing (the SDK skips blank leaves anyway). */
    XmlText leaf(String name, String value) {
        if (value != null && !value.isEmpty()) {
            open(name);
            xml.append(escape(value));
            close(name);
        }
        return this;
    }

    XmlText status(String code, String message) {
        return leaf("Status_Code", code).leaf("Status_Message", message);
    }

    @Override
    public String toString() {
        return xml.toString();
    }

    static String escape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\n': case '\r': out.append(' '); break;
                default:
                    if (c >= 0x20 || c == '\t') {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    /** Whether a name can be written as an element name of the reply. */
    static boolean isName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean valid = i == 0 ? Character.isLetter(c) || c == '_'
                    : Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
            if (!valid) {
                return false;
            }
        }
        return true;
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    list.add((Element) node);
                }
            }
        }
        return list;
    }

    static Element child(Element parent, String name) {
        for (Element element : children(parent)) {
            if (element.getTagName().equals(name)) {
                return element;
            }
        }
        return null;
    }

    /** First descendant with that name (depth first, document order). */
    static Element find(Element root, String name) {
        if (root == null) {
            return null;
        }
        NodeList list = root.getElementsByTagName(name);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    static List<Element> findAll(Element root, String name) {
        List<Element> all = new ArrayList<>();
        if (root != null) {
            NodeList list = root.getElementsByTagName(name);
            for (int i = 0; i < list.getLength(); i++) {
                all.add((Element) list.item(i));
            }
        }
        return all;
    }

    static boolean isLeaf(Element element) {
        return children(element).isEmpty();
    }

    /** Trimmed text of an element; "" for none. */
    static String text(Element element) {
        return element == null ? "" : element.getTextContent().trim();
    }
}
