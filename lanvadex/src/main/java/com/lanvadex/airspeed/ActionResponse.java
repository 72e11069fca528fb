package com.lanvadex.airspeed;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The answer of an action: a results document that begins with an ok status.
 */
public class ActionResponse {

    private final Document m_doc;

    public ActionResponse() {
        Element results = new Element("results");
        results.addContent(new Element("status").setAttribute("code", "ok"));
        m_doc = new Document(results);
    }

    public Document getDocument() {
        return m_doc;
    }

    /**
     * Adds an element named name with one child element per value of row.
     */
    public void add(String name, Row row) {
        add(toElement(name, row));
    }

    /**
     * Adds an element named name with a "row" element per row.
     */
    public void add(String name, Rows rows) {
        add(name, "row", rows);
    }

    public void add(String list, String rowName, Rows rows) {
        Element element = new Element(list);
        for (Row row : rows) {
            element.addContent(toElement(rowName, row));
        }
        add(element);
    }

    public void add(Element element) {
        m_doc.getRootElement().addContent(element.detach());
    }

    /**
     * Replaces the ok status with the status of a failure.
     */
    public void setStatus(StatusException e) {
        m_doc.getRootElement().removeContent();
        m_doc.getRootElement().addContent(e.toElement());
    }

    public String toXml() {
        return new XMLOutputter(Format.getPrettyFormat()).outputString(m_doc);
    }

    private static Element toElement(String name, Row row) {
        Element element = new Element(name);
        for (String column : row.names()) {
            String value = row.getStringValue(column);
            element.addContent(new Element(column).setText(value == null ? "" : value));
        }
        return element;
    }
}
