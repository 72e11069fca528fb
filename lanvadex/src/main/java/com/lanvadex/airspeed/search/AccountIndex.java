package com.lanvadex.airspeed.search;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;

/**
 * Class for indexing and deindexing to support queries 
 * The account is set to provide unique indexing
 * Only one writer allowed per index
 */
public class AccountIndex {
  private static final Logger logger = LogManager.getLogger(AccountIndex.class);
  private static Map<String, AccountIndex> instances = new HashMap<String, AccountIndex>();
  private File m_accountRoot;
  private IndexWriter m_writer;
  private volatile boolean m_haveWriter;
  
  private AccountIndex(File accountRoot) {
    m_accountRoot = accountRoot;
  }
  
  /**
   * Factory method for account indexes
   * Only one per account
   * @param accountRoot index directory for the account
   * @param account account key
   * @return the index for the account
   * @throws Exception
   */
  static synchronized AccountIndex getInstance(File accountRoot, String account) throws Exception {
    // There is one AccountIndex per account key, and the accountRoot passed on later calls for
    // that key is ignored. Stale locks are cleared only when the instance is first created.
    AccountIndex ai;
    synchronized (instances) {
      if (instances.containsKey(account)) {
        ai = instances.get(account);
      }
      else {
        ai = new AccountIndex(accountRoot);
        // Force removal of any locks
        ai.removeLocks();
        instances.put(account, ai);
      }
    }
    
    return ai;
  }
  
  /**
   * Optimize the index
   * @throws Exception
   */
  protected void optimize() throws Exception {
    synchronized (this) {
      // Like indexAsset, opens a writer for this call only and releases it in finally.
      try {
        openWriter();
        m_writer.optimize();
      }
      finally { closeWriter(); }
    }
  }
  
  private IndexWriter openWriter() throws Exception {
    if (m_haveWriter) {
      throw new Exception("Can't have two writers at once!");
    }
    // The create flag is true only when the directory is missing, so an existing index is opened
    // for appending.
    m_writer = new IndexWriter(m_accountRoot, new DocumentAnalyzer(), !m_accountRoot.exists());
	m_haveWriter = true;
	
	return m_writer;
  }
  
  private void closeWriter() throws Exception {
    if (!m_haveWriter) {
      logger.info("Tried to close an unopened IndexWriter");
      return;
    }
    try { m_writer.close(); }
    finally {
      // Cleared in finally so that a failed close still lets the next indexAsset open a writer.
      m_writer = null;
      m_haveWriter = false;
    }
  }
  
  /**
   * De-index an asset
   * @param assetId - the asset to de-index
   * @throws Exception 
   */
  protected void deindexAsset(String assetId) throws Exception {
    synchronized (this) {
      // Deletion goes through an IndexReader, which cannot delete while an IndexWriter holds the
      // index lock.
      if (m_writer != null) {
        throw new Exception("Can't call deleteDocument with open IndexWriter");
      }
      
      // No directory means nothing has been indexed, so there is nothing to delete.
      if (m_accountRoot.exists()) {
        IndexReader reader = null;
        try {
	      reader = IndexReader.open(m_accountRoot);
          int docs = DocumentIndexer.deIndex(reader, assetId);
          logger.info("deleteDocument deleted " + docs + " indexes");
        }
        finally {
          if (reader != null) { reader.close(); }
        }
      }
    }
  }
  
  /**
   * Index an asset
   * @param dataFile
   * @param assetId
   * @throws Exception 
   */
  protected void indexAsset(String dataFile, String assetId) throws Exception {
    synchronized (this) {
      try {
        // A writer lives only for this call. closeWriter runs in finally and releases it even if
        // indexing throws.
        openWriter();
        DocumentIndexer.index(m_writer, dataFile, assetId);
      }
      finally { closeWriter(); }
    }
  }
  
  
  private void removeLocks() throws Exception {
	// An absent index has no lock. Otherwise the lock state is read through a reader's Directory.
	if (m_accountRoot.exists()) {
      IndexReader reader = IndexReader.open(m_accountRoot);
      
      if (IndexReader.isLocked(reader.directory())) {
        logger.info("Removing lock for index " + m_accountRoot.getPath());
        IndexReader.unlock(reader.directory());
      }
      reader.close();
	}
  }
}
