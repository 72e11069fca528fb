/*
 * Shared by index writers and by query parsing, so indexed terms and query terms are normalized
 * the same way.
 */
package com.lanvadex.airspeed.search;

import java.io.Reader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.PorterStemFilter;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cjk.CJKTokenizer;

public class DocumentAnalyzer extends Analyzer {
  private static final Logger logger = LogManager.getLogger(DocumentAnalyzer.class);
  
  /**
	   * CJK tokens, lower-cased, English stop words removed, Porter-stemmed
	   */
	public final TokenStream tokenStream(Reader reader) {
		// Lower-casing runs before stop filtering because the English stop list is lower case, and
		// stemming runs last so stop words are matched before they are stemmed.
		return new PorterStemFilter(
					new StopFilter(
						new LowerCaseFilter(new CJKTokenizer(reader)),StopAnalyzer.ENGLISH_STOP_WORDS));
	}
}
