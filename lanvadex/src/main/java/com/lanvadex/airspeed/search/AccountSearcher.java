/*
 * Runs searches against one account index directory through a single IndexSearcher, opened in the
 * constructor and shared by every method until close releases it. search hands the raw query text
 * to AccountQueryParser, which for AND queries first runs its own search on this same searcher to
 * build a filter. getMetadataDocument and getLinkedHits build BooleanQuery objects directly.
 */
package com.lanvadex.airspeed.search;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;

/**
 * Runs queries against an account's index
 *
 */
public class AccountSearcher {
  private static final Logger logger = LogManager.getLogger(AccountSearcher.class);
  private IndexSearcher m_searcher;
  
  public AccountSearcher(File accountRoot) throws Exception {
    m_searcher = new IndexSearcher(accountRoot.getPath());
  }
   
  public Hits search(String query) throws Exception {
	AccountQueryParser queryParser = new AccountQueryParser(query, m_searcher);
    
    return m_searcher.search(queryParser.getQuery(), queryParser.getFilter());
  }
  
  public Document getMetadataDocument(String assetId) throws Exception {
    BooleanQuery q = new BooleanQuery();
	// Both clauses are required and not prohibited, so a hit must be a metadata document for
	// exactly this asset; the first hit is returned, or null when none match.
	q.add(new TermQuery(new Term("type", "metadata")), true, false);
	q.add(new TermQuery(new Term("asset-id", assetId)), true, false);
    Hits result = m_searcher.search(q);
    
    if (result.length() > 0) {
      return result.doc(0);
    }

    return null;
  }
  
  // Stops adding link clauses once the BooleanQuery clause limit is reached
  public Hits getLinkedHits(Map<String, List<String>> links) throws Exception {
    BooleanQuery q = new BooleanQuery();
    int counter = 0;
    
    // now the link refs
    Iterator<String> iDocs = links.keySet().iterator();
    while(iDocs.hasNext()) {
      String docId = iDocs.next();
      List<String> positions = links.get(docId);
      Iterator<String> iPos = positions.iterator();
      while(iPos.hasNext()) {
        // Each position gives one optional term of the form docId:position, e.g. "d7" with
        // positions "3" and "9" gives d7:3 and d7:9, and any one match makes a hit.
        String link = docId + ":" + iPos.next();
        q.add(new TermQuery(new Term("linked-document", link)), false, false);
        counter++;
        
        // With a limit of 1024, only the first 1024 pairs in map iteration order are searched and
        // the rest are dropped, instead of letting the next add throw TooManyClauses.
        if (counter == BooleanQuery.getMaxClauseCount()) {
          return m_searcher.search(q);
        }
      }
    }
    
    return m_searcher.search(q);
  }
  
  /**
   * Nulling the field lets close run a second time from finalize without closing the searcher
   * twice.
   */
  public void close() throws Exception {
    if (m_searcher != null) {
      m_searcher.close();
      m_searcher = null;
    }
  }
  
  @Override
  protected void finalize() {
    try { close(); } catch (Exception e) { logger.error("Exception thrown", e); }
  }
}
