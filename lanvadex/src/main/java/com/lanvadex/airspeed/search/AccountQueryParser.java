package com.lanvadex.airspeed.search;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

/**
 * Builds a multi-field query and, for AND queries,
 * a filter limiting results to the matching assets
 * 
 */
public class AccountQueryParser {
  private static final Logger logger = LogManager.getLogger(AccountQueryParser.class);
  /**
   * Matched case-sensitively and with surrounding spaces, so a lower-case "and" does not trigger
   * the filter.
   */
  private static final String CONJ_AND = " AND ";

  private IndexSearcher m_searcher;
  private Query m_query;
  private Filter m_filter;
  private String[] m_fields = {"title", "summary", "author", "content", "related-content"};
  
  public AccountQueryParser(String query, IndexSearcher indexSearcher) throws Exception {
    m_searcher = indexSearcher;
    
    // check for "AND"
    if (query.indexOf(CONJ_AND) != -1) {
	    // AND queries are first run against "all-content". The asset-ids of those hits then
	    // restrict the multi-field query below.
	    Query q = QueryParser.parse(query, "all-content", new DocumentAnalyzer());
	    Hits hits = m_searcher.search(q);	    
	    // No hits gives a null filter, which leaves the main query unrestricted.
	    m_filter = hits.length() > 0 ? new DocumentFilter(hits) : null;
    }
    else {
      m_filter = null;
    }
    m_query = MultiFieldQueryParser.parse(query, m_fields, new DocumentAnalyzer());
  }
  /**
   * Gets a filter based on
   * the asset/doc ids of the hits passed in
   *
   */
  protected class DocumentFilter extends Filter {
	static final long serialVersionUID = 1L;
	private Set<String> assetSet = new HashSet<String>();
    public DocumentFilter(Hits hits) throws Exception {
      for (int i=0; i<hits.length(); i++) {
        Document doc = hits.doc(i);
        // Every hit document must carry an asset-id field.
        assetSet.add(doc.getField("asset-id").stringValue());
      }
    }
    
    /**
     * Marks every live document whose asset-id was among the hits, so all documents of a matched
     * asset pass, not only the hit documents. Errors are logged, and rethrown so that the search
     * fails instead of answering from part of the index.
     */
    public BitSet bits(IndexReader reader) throws IOException {
      BitSet bits = new BitSet(reader.maxDoc());
      try {
        for (int i=0; i<reader.maxDoc(); i++) {
          if (reader.isDeleted(i)) {
            continue;
          }
          Document doc = reader.document(i);
          if (assetSet.contains(doc.getField("asset-id").stringValue())) {
            bits.set(i);
          }
        }
      }
      catch (Exception e) {
        logger.error(e.getMessage(), e);
        throw new IOException(e.getMessage(), e);
      }
      
      return bits;
    }
  }
  
  public Query getQuery() {return m_query;}
  
  public Filter getFilter() {return m_filter;}
}
