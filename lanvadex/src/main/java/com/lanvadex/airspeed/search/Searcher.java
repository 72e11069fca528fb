package com.lanvadex.airspeed.search;

import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.Hits;

/**
 * A Searcher provides methods for searching a given account's indexes.
 *
 */
public class Searcher {

    static private final Logger logger = LogManager.getLogger(Searcher.class);

    /**
     * Search the indexes
     *
     * @param accountId the account id
     * @param query the Lucene query string
     * @return a Map of asset ids (String) to hit lists (List)
     * @exception Exception if run into trouble
     */
    public Map<String, List<Hit>> search(Id accountId, String query) throws Exception {
        AccountSearcher searcher = null;
        try {
            // The index location is derived from the account's database id in string form.
            searcher = new AccountSearcher(IndexManager.getAccountRoot(String.valueOf(accountId.getDatabaseId())));
            // The query is normalised before Lucene parses it.
            Hits hits = searcher.search(rewriteQuery(query));
            return createSearchResult(hits, searcher);
        } finally {
            if (searcher != null) {
                searcher.close();
            }
        }
    }

    /*
     * Retrieves the linked documents' hits of a document hits
     * 
     * @param searcher the AccountSearcher
     * @param hits the document hits to retrieve linked ones for
     * @return the hits for the linked document
     */
    private Hits getLinkedHits(AccountSearcher searcher,
                               Hits hits) throws Exception {
        // Collects hit positions per asset, so linked documents can be looked up in one call.
        // Metadata hits and documents without an asset-id are skipped.
        Map<String, List<String>> assetHits = new HashMap<String, List<String>>();
        for (int i = 0; i < hits.length(); i ++) {
            Document doc = hits.doc(i);
            String asset = doc.get("asset-id");
            String position = doc.get("position");
            String type = doc.get("type");
            
            // Skip metadata document
            if (null != asset && !"metadata".equals(type)) {
                List<String> positions;
                if (!assetHits.keySet().contains(asset)) {
                    positions = new ArrayList();
                    assetHits.put(asset, positions);
                }
                else {
                    positions = assetHits.get(asset);
                }

                // Add the hit position to the list
                positions.add(position);
            }
        }

        // Query the linked documents and return hits for them
        return searcher.getLinkedHits(assetHits);
    }

    /*
     * Creates a search result as a map of asset id to hit list for each
     * asset.  The hit list consists of hit data for itself, and all linked
     * contents that are linked from that document
     *
     * @param searchHits the actual search hits
     * @param searcher the AccountSearcher
     * @return the search result
     */
    private Map<String, List<Hit>> createSearchResult(Hits searchHits,
                                                      AccountSearcher searcher) throws Exception {
        Map<String, List<Hit>> results = new HashMap();
        Map<String, Document> metadata = new HashMap();

        // Get hits for all content documents linked from the hit results
        Hits linkedHits = getLinkedHits(searcher, searchHits);

        // Handle the results from search, then the linked results
        Hits[] hitsList = new Hits[]{searchHits, linkedHits};

        // Direct hits are processed before linked hits, so each asset's list holds its own hits
        // ahead of linked ones.
        for (int j = 0; j < hitsList.length; j ++) {
            Hits hits = hitsList[j];

            for (int i = 0; i < hits.length(); i ++) {
                Document doc = hits.doc(i);
                String assetId = doc.get("asset-id");
                
                // The metadata lookup happens once per asset, on its first hit. If none is found,
                // the list gets no "0" entry and no view links.
                if (!results.keySet().contains(assetId)) {
                    // Start a new hit list
                    List<Hit> hitList = new ArrayList();
                    results.put(assetId, hitList);                    
                    
                    // Create a hit element for group meta data
                    Document meta; // The group meta data document
                    
                    if ("metadata".equals(doc.get("type"))) {
                        // Just found it
                        meta = doc;
                    }
                    else {
                        // Get its metadata record
                        meta = searcher.getMetadataDocument(assetId);
                    }
                    if (null != meta) {
                        metadata.put(assetId, meta);
                        // The metadata entry uses index "0" and is always first in its asset's
                        // list.
                        hitList.add(new Hit("0", meta.get("type"),
                                            meta.get("thumbnail"), null));
                    }
                }

                // Add the hit to the hit list
                List<Hit> docHitList = results.get(assetId);
                String index = doc.get("position");
                // Documents without a position, such as the metadata document itself, add no
                // further entry. This keeps the metadata entry from appearing twice.
                if (null != index) {
                    // Build view selection link if view link is avaialable
                    String link = null;
                    Document meta = metadata.get(assetId);
                    if (null != meta && null != meta.get("view-link")) {
                        // Use position in the link
                        link = TextUtil.replace(meta.get("view-link"),
                                                "{position}", index);
                    }

                    docHitList.add(new Hit(index, doc.get("type"),
                                           doc.get("thumbnail"), link));
                }
            }
        }

        return results;
    }

    /*
     * Rewrites query string
     */
    public String rewriteQuery(String query) throws Exception {
        String q = query;
        // Tabs become spaces first, so " and "/" or " separated by tabs are also caught by the
        // replacements below.
        q = TextUtil.replace(q, "\t", " ");
        // Lowercase connectives become Lucene's uppercase operators, but only with a space on both
        // sides. "cats and dogs" becomes "cats AND dogs", while "and dogs" stays as it is.
        q = TextUtil.replaceCaseInsensitive(q, " and ", " AND ");
        q = TextUtil.replaceCaseInsensitive(q, " or ", " OR ");
        return(q);  
    }

}
