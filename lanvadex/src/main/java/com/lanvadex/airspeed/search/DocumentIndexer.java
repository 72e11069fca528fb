package com.lanvadex.airspeed.search;

import com.lanvadex.airspeed.util.SAXParserFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/**
 * DocumentIndexer provides methods for un/indexing xml documents into Lucene
 *
 */
public class DocumentIndexer {

    static private final Logger logger = LogManager.getLogger(DocumentIndexer.class);

    //
    // inner class DocumentHandler
    // used as a callback for the parsing of a document metadata file
    //
    private static class DocumentHandler extends HandlerBase {

        // Element names
        private static final String ELE_DOC_META = "document-metadata";
        private static final String ATTR_VERSION = "version";
        private static final String VERSION = "1.0";

        // Document info level
        private static final String ELE_DOC_INFO = "document-info";
        private static final String ELE_TITLE = "title";
        private static final String ELE_SUMMARY = "summary";
        private static final String ELE_AUTHOR = "author";
        private static final String ELE_KEYWORDS = "keywords";
        private static final String ELE_THUMBNAIL = "thumbnail";
        private static final String ATTR_HREF = "href";
        private static final String ELE_VIEW_LINK = "view-link";
        private static final String ATTR_PARAM = "param";

        // Section level
        private static final String ELE_SECTION = "section";
        private static final String ATTR_TYPE = "type";
        private static final String ATTR_POSITION = "position";
        private static final String ELE_CONTENT = "content";
        private static final String ELE_RELATED = "related-content";
        private static final String ELE_FIELD = "field";
        private static final String ATTR_NAME = "name";
        private static final String ELE_LINK = "link";
        private static final String ATTR_DOC_ID = "document-id";
        private static final String ELE_LINE = "line";
        private static final String ELE_TEXT = "text";
        
        private static final String ELE_VERSION = "connect-version";

        // States
        private static final int S_NONE = 0;
        private static final int S_DOC = 1;
        private static final int S_DOCINFO = 2;
        private static final int S_SECTIONS = 3;
        private static final int S_SECTION = 4;

        // Current parsing state
        private int m_state = S_NONE;

        // The collection of document data
        private Map m_dd = new HashMap();

        // The collection of section data (each is a Map)
        private LinkedList m_sd = new LinkedList();

        // Current data element, null if not currently collecting
        private String m_current = null;

        // Text data of current data element
        private StringBuffer m_text = new StringBuffer();

        /**
         * Constructor
         */
        public DocumentHandler() {
            super();
        }

        /**
         * Retrieves the data for document-info level
         *
         * @return the data for document-info level
         */
        protected Map getDocumentData() {
            return m_dd;
        }

        /**
         * Retrieves the data for section elements
         *
         * @return the data for section elements
         */
        protected LinkedList getSectionData() {
            return m_sd;
        }

        /**
         * Receives notification of the start of an element.
         * 
         * @param name  The qualified (prefixed) name, or an empty string
         *              if qualified names are not available.
         * @param attrs  The specified or defaulted attributes.  
         * @exception SAXException  Any SAX exception, possibly
         *            wrapping another exception.
         * @see org.xml.sax.DocumentHandler#startElement
         */
        public void startElement(String name, AttributeList attrs)
        throws SAXException {
            // Check nest level
            if (m_state == S_NONE) {
                // The root element must be document-metadata with a version attribute of exactly
                // "1.0". Anything else rejects the whole file before any data is collected.
                if (!ELE_DOC_META.equals(name)) {
                    throw(new SAXException("invalid root element " + name) );
                }
                // Version validation
                if (!VERSION.equals(attrs.getValue(ATTR_VERSION))) {
                    throw(new SAXException("invalid or missing version number") );
                }
                m_state = S_DOC;
                return;
            }
            else if (m_state == S_DOC){
                // Inside document-metadata, document-info enters the info level and returns at
                // once.
                if (ELE_DOC_INFO.equals(name)) {
                    m_state = S_DOCINFO;
                    return;
                }
                else if (ELE_SECTION.equals(name)) {
                    // A section here skips document-info entirely. There is no return, so the same
                    // call falls through to the S_SECTIONS block below, which validates this
                    // element and records it as the first section.
                    m_state = S_SECTIONS;
                }
                else {
                    throw(new SAXException("invalid element " + name + " at " +
                                               ELE_DOC_META + " level"));
                }
            }
            
            // Reached only for children of document-info. m_current is cleared so that thumbnail
            // and view-link, which carry no text, store nothing when they end.
            if (m_state == S_DOCINFO) {
                // Document info level
                m_current = null;

                if ( ELE_TITLE.equals(name) || ELE_SUMMARY.equals(name) ||
                         ELE_AUTHOR.equals(name) || ELE_KEYWORDS.equals(name)) {
                    // The buffer must be cleared here because characters() appends all text,
                    // including whitespace between elements, whether or not anything is being
                    // collected.
                    m_text.setLength(0);
                    m_current = name;
                }
                else if (ELE_THUMBNAIL.equals(name)) {
                    String href = attrs.getValue(ATTR_HREF);
                    if (null == href) {
                        throw(new SAXException("missing attribure href for " +
                                                   "element " + ELE_THUMBNAIL));
                    }
                    // Store the thumbnail info into the document data
                    m_dd.put(ELE_THUMBNAIL, href.trim());
                }
                else if (ELE_VIEW_LINK.equals(name)) {
                    // The param attribute wins and is kept as is. Otherwise the href is reduced to
                    // the part after the first '?', so "viewer.html?page={position}" becomes
                    // "page={position}". Without a '?', the whole href is kept.
                    String link = attrs.getValue(ATTR_PARAM);
                    if (null == link) {
                        link = attrs.getValue(ATTR_HREF);
                        if (null == link) {
                            throw(new SAXException("missing valid attribute " +
                                                   "for element " + ELE_VIEW_LINK));
                        }
                        int queryIndex = link.indexOf('?');
                        if (queryIndex >= 0)
                            link = link.substring(queryIndex + 1);
                    }
                    // Store the link info into the document data
                    m_dd.put(ELE_VIEW_LINK, link.trim());
                }
                else {
                    throw(new SAXException("invalid element " + name + " at " +
                                               ELE_DOC_INFO + " level"));
                }
                return;
            }

            // After document-info ends, or after a section ends, only another section or
            // connect-version may start.
            if (m_state == S_SECTIONS) {
                if (ELE_SECTION.equals(name)) {
                    // Section level
                    Map sd = new HashMap(); // New section data
                    // A section needs both type and position. Their trimmed values become the
                    // first entries of the new section map.
                    String type = attrs.getValue(ATTR_TYPE);
                    if (null == type) {
                        throw(new SAXException("missing attribure type for " +
                                                   "element " + ELE_SECTION));
                    }

                    String pos = attrs.getValue(ATTR_POSITION);
                    if (null == pos) {
                        throw(new SAXException("missing attribure position " +
                                                   "for element " + 
                                                   ELE_SECTION));
                    }

                    sd.put(ATTR_TYPE, type.trim());
                    sd.put(ATTR_POSITION, pos.trim());
                    // New sections go at the end, so getLast() in later callbacks always refers to
                    // the section currently open.
                    m_sd.addLast(sd);
                    m_state = S_SECTION;
                    return;
                }
                else if (ELE_VERSION.equals(name)) {
                    // Ignore connect-version element
                }
                else {
                    // Not section or version element
                    throw(new SAXException("invalid element " + name + " when "
                                               + ELE_SECTION + " is expected"));
                }
            }

            if (m_state == S_SECTION) {
                // Content level (in section)
                if ( ELE_TITLE.equals(name) || ELE_CONTENT.equals(name) ||
                         ELE_RELATED.equals(name)) {
                    m_text.setLength(0);
                    m_current = name;
                }
                else if (ELE_FIELD.equals(name)) {
                    m_text.setLength(0);
                    // A field's name attribute becomes its key in the section map. If the
                    // attribute is missing, m_current is null and the field's text is not stored.
                    m_current = attrs.getValue(ATTR_NAME);
                }
                else if (ELE_THUMBNAIL.equals(name)) {
                    Map sd = (Map)m_sd.getLast(); // Current section data
                    // Unlike the document-level thumbnail, this href is neither required nor
                    // trimmed. Without one, the section has no thumbnail.
                    String href = attrs.getValue(ATTR_HREF);
                    if (null != href) {
                        sd.put(ELE_THUMBNAIL, href);
                    }
                    m_current = null;
                }
                else if (ELE_LINK.equals(name)) {
                    Map sd = (Map)m_sd.getLast(); // Current section data
                    String docId = attrs.getValue(ATTR_DOC_ID);
                    String pos = attrs.getValue(ATTR_POSITION);
                    // Stored as "documentId:position", for example "17:3". The value does not
                    // change m_current.
                    sd.put("linked-document", docId + ":" + pos);
                }
                else if (ELE_LINE.equals(name) || ELE_TEXT.equals(name)) {
                    // Each line is separated by '\n'
                    if (m_text.length() > 0) {
                        m_text.append("\n");
                    }
                }
                else {
                    throw(new SAXException("invalid element " + name + 
                                               " at " + ELE_SECTION + " level"));
                }

                return;
            }
        }

        /**
         * Receives notification of character data.
         *
         * @param ch The characters.
         * @param start The start position in the character array.
         * @param len The number of characters to use from the
         * character array.
         * @see org.xml.sax.DocumentHandler#characters
         */
        public void characters(char ch[], int start, int len) {
            // All character data is appended. Only what arrives between a reset in startElement
            // and the matching endElement gets stored.
            m_text.append(ch, start, len);
        }

        /**
         * Receives notification of the end of an element.
         * 
         * @param name The element type name.
         * @exception SAXException Any SAX exception, possibly
         *            wrapping another exception.
         * @see org.xml.sax.DocumentHandler#endElement
         */
        public void endElement(String name) throws SAXException {
            // Empty text stores no key at all. A repeated element overwrites the value stored
            // earlier.
            if (m_state == S_DOCINFO) {
                // Document info level
                if (ELE_DOC_INFO.equals(name)) {
                    // After document-info, only sections or connect-version are accepted.
                    m_state = S_SECTIONS; // Exit document info level
                }
                else if (null != m_current) {
                    // Add the collected data
                    if (m_text.length() > 0) {
                        m_dd.put(m_current, m_text.toString());
                        m_text.setLength(0);
                    }
                    m_current = null;
                }
            }
            else if (m_state == S_SECTION) {
                // The end of a section returns to the level where the next section may start.
                if (ELE_SECTION.equals(name)) {
                    m_state = S_SECTIONS;// Exit section level
                }
                else if (null != m_current && !ELE_LINE.equals(name) && !ELE_TEXT.equals(name)) {
                    // Add the collected data into the current section data. The end of a line or
                    // text child does not, so that its element collects all of its lines.
                    if (m_text.length() > 0) {
                        // Collected text always belongs to the most recently opened section.
                        Map sd = (Map)m_sd.getLast(); // Current section data
                        sd.put(m_current, m_text.toString());
                        m_text.setLength(0);
                    }
                    m_current = null;
                }
            }
        }
    } // DocumentHandler

    /**
     * Creates a document from a section element
     *
     * @param sd holds section data
     * @param content will keep all content from doc and section
     * @return the document with section data only
     * @exception Exception if run into trouble
     */
    private static Document getSectionDocument(Map sd,
                                               StringBuffer content) throws Exception {
        Document doc = new Document();
        Iterator i = sd.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            String name = (String)entry.getKey();
            String value = (String)entry.getValue();

            // type and linked-document are indexed as single exact terms, so they can be matched
            // literally, for example type:metadata.
            if (DocumentHandler.ATTR_TYPE.equals(name) || "linked-document".equals(name)) {
                // Keyword indexed but not tokenized
                doc.add(Field.Keyword(name, value));
            }
            else if (DocumentHandler.ATTR_POSITION.equals(name) || "thumbnail".equals(name) ||
                     "view-link".equals(name)) {
                // Not indexed, not tokenized
                doc.add(Field.UnIndexed(name, value));
            }
            else {
                // Text indexed and tokenized
                doc.add(Field.Text(name, value));
            }
        }         

        // Append the section content to the collected content
        if (null != content && sd.containsKey(DocumentHandler.ELE_CONTENT)) {
            // Each section's content is added with a trailing newline to the shared buffer. This
            // accumulates across sections in document order and ends up in the metadata document's
            // all-content field.
            content.append((String)sd.get(DocumentHandler.ELE_CONTENT)).append("\n");
        }
        
        return doc;
    }

    /**
     * Creates a document from document-info level
     *
     * @param dd holds document data
     * @param content will keep all content from doc and section
     * @return the document data at doucment level
     */
    private static Document getMetadataDocument(Map dd,
                                                StringBuffer content) {
        // Every document-info value, including thumbnail and view-link, is indexed as tokenized
        // text here. In section documents, those two fields are stored only.
        Document doc = new Document();

        Iterator i = dd.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            String name = (String)entry.getKey();
            String value = (String)entry.getValue();

            // Text indexed and tokenized
            doc.add(Field.Text(name, value));
        } 

        // Add the collected content to be indexed
        if (null != content && content.length() > 0) {
            // Indexed and tokenized, but not stored
            doc.add(Field.UnStored("all-content", content.toString()));
        }
        
        return doc;
    }

    /**
     * Indexes an xml file into lucene
     *
     * @param writer the index writer to write into
     * @param dataFile the absolute path of the xml file
     * @param assetId the asset id associated with the index
     * @return the number of indexed documents (section elements and doc)
     * @exception Exception if run into troubles
     */
    public static int index(IndexWriter writer, String dataFile, String assetId)
        throws Exception {
        // Create document handler for use by the SAX parser when parsing
        // the metadata file
        DocumentHandler handler = new DocumentHandler();
        int docs = 0;

        // Get the parser from the parser factory
        Parser parser = SAXParserFactory.getSAXParser();
        parser.setDocumentHandler(handler);
        // The file is always decoded as UTF-8. Parsing finishes before any document is added, so a
        // SAXException leaves the writer untouched for this file.
        try (BufferedReader in = new BufferedReader( new InputStreamReader(new FileInputStream(dataFile), "utf-8"))) {
            parser.parse(new InputSource(in));
        }
        
        // StringBuffer to keep all the content for the record
        StringBuffer content = new StringBuffer();
        LinkedList sectionData = handler.getSectionData();

        // Sections are removed from the handler's list in file order. This empties the list and
        // fixes the order of the accumulated content.
        while (!sectionData.isEmpty()) {
            // Create each section document
            Map sd = (Map)sectionData.removeFirst();
            Document doc = getSectionDocument(sd, content);
            
            // The asset id tags the document
            doc.add(Field.Keyword("asset-id", assetId));
            // Each section is written as its own Lucene document, tagged with the asset id so
            // deIndex can remove it.
            writer.addDocument(doc);
            
            docs ++;
        }
        
        // create metadata document that tags the asset
        Document doc = getMetadataDocument(handler.getDocumentData(), content);
        doc.add(Field.Keyword("asset-id", assetId));
        // The "metadata" type is what Searcher uses to tell the asset's metadata document apart
        // from its sections.
        doc.add(Field.Keyword("type", "metadata"));
        writer.addDocument(doc);
        
        // The count is the number of sections plus the metadata document. For example, 3 sections
        // return 4.
        return ++docs;
    }

    /**
     * Removes all index entries associated with the asset id
     *
     * @param reader the index reader to read from
     * @param assetId the asset id associated with the document(s) to delete
     * @return the total number of documents deleted
     * @exception Exception if run into trouble
     */
    public static int deIndex(IndexReader reader, String assetId) throws Exception {
        // Deletes the sections and the metadata document together, because index() tags every one
        // of them with asset-id.
        return reader.delete(new Term("asset-id", assetId));
    }
}
