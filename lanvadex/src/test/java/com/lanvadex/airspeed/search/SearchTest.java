/*
 * Indexes small XML assets per account through IndexManager under a temporary index root, then
 * checks what Searcher returns: a map from asset id to hits, each carrying index, type, thumbnail
 * and link. The temporary directory is shared by the whole class, so each asset file name starts
 * with its account key; for example, account 2 and account 3 with asset a1 write 2a1.xml and
 * 3a1.xml.
 */
package com.lanvadex.airspeed.search;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

class SearchTest {
  // AccountIndex keeps one instance per account key, so each test uses its own accounts
  @TempDir static Path dir;

  /**
   * A document-level title and thumbnail, two slide sections, and a view-link template with a
   * {position} placeholder; the first section's content spans two line elements.
   */
  static final String A1 = "<document-info><title>Alpha</title><thumbnail href='a.png'/>"
      + "<view-link href='view.html?page={position}'/></document-info>"
      + "<section type='slide' position='1'><content><line>cherry</line><line>pie</line></content>"
      + "<thumbnail href='a1.png'/></section><section type='slide' position='2'><content>plum</content></section>";
  static final String B1 = "<document-info><title>Beta</title></document-info>"
      + "<section type='note' position='3'><content>walnut</content><link document-id='a1' position='1'/></section>";

  @BeforeAll
  static void root() {
    // This runs before any test indexes, so every account root resolves under the temporary
    // directory.
    ConfigProperty.indexRoot = dir.resolve("index").toString();
  }

  static void index(String account, String assetId, String root, String body) throws Exception {
    Path file = dir.resolve(account + assetId + ".xml");
    Files.writeString(file, "<" + root + ">" + body + "</" + root.split(" ")[0] + ">");
    IndexManager.indexAsset(account, file.toString(), assetId);
  }

  static void index(String account, String assetId, String body) throws Exception {
    index(account, assetId, "document-metadata version='1.0'", body);
  }

  static Map<String, List<Hit>> search(long account, String query) throws Exception {
    return new Searcher().search(new Id(account), query);
  }

  static void assertHit(Hit hit, String index, String type, String thumbnail, String link) {
    // Comparing lists shows all four fields on a failure. String.valueOf turns a null thumbnail or
    // link into "null", because List.of throws on null elements.
    assertEquals(List.of(index, type, String.valueOf(thumbnail), String.valueOf(link)),
        List.of(hit.getIndex(), hit.getType(), String.valueOf(hit.getThumbnail()), String.valueOf(hit.getLink())));
  }

  @Test
  void indexAndSearch() throws Exception {
    index("1", "a1", A1);
    index("1", "b1", B1);

    Map<String, List<Hit>> r = search(1, "cherry");
    assertEquals(Set.of("a1", "b1"), r.keySet());
    assertEquals(2, r.get("a1").size());
    // Hit 0 is the document metadata with the document thumbnail. Hit 1 is slide position 1, and
    // its link "page=1" comes from the view-link template with position 1.
    assertHit(r.get("a1").get(0), "0", "metadata", "a.png", null);
    assertHit(r.get("a1").get(1), "1", "slide", "a1.png", "page=1");
    // the second line of a content is indexed too
    assertEquals(r.keySet(), search(1, "pie").keySet());
    // b1's section links to a1's hit section
    assertEquals(2, r.get("b1").size());
    // b1's own hit is its note at position 3, which has no thumbnail or link.
    assertHit(r.get("b1").get(1), "3", "note", null, null);

    r = search(1, "beta");
    assertEquals(Set.of("b1"), r.keySet());
    // "beta" occurs only in b1's title, so the metadata hit is the only one.
    assertHit(r.get("b1").get(0), "0", "metadata", null, null);
    assertEquals(1, r.get("b1").size());
  }

  @Test
  void deindexLeavesOtherAccounts() throws Exception {
    index("2", "a1", A1);
    index("3", "a1", A1);
    IndexManager.deindexAsset("2", "a1");
    // Account 3 holds the same asset id and is optimized before the searches. Its copy of a1 must
    // still be found afterwards.
    AccountIndex.getInstance(IndexManager.getAccountRoot("3"), "3").optimize();

    assertTrue(search(2, "alpha").isEmpty());
    assertTrue(search(2, "plum").isEmpty());
    assertTrue(search(3, "plum").containsKey("a1"));
  }

  @Test
  void handlerRejectsWrongRootOrVersion() throws Exception {
    index("4", "a1", A1);
    // One wrong root element and one wrong version. Each must make indexing throw SAXException
    // with a message starting "invalid".
    for (String root : new String[] {"metadata version='1.0'", "document-metadata version='2.0'"}) {
      SAXException e = assertThrows(SAXException.class,
          () -> index("4", "x", root, "<document-info><title>Gamma</title></document-info>"));
      assertTrue(e.getMessage().startsWith("invalid"), e.getMessage());
    }
    // The rejected asset x leaves nothing searchable.
    assertTrue(search(4, "gamma").isEmpty());
  }

  @Test
  void andLimitsToAssetsWhoseContentHoldsBoth() throws Exception {
    // c2 holds both words in its title, but its content holds only one
    index("5", "c1", "<section type='s' position='1'><content>apple banana</content></section>");
    index("5", "c2", "<document-info><title>apple banana</title></document-info>"
        + "<section type='s' position='1'><content>apple</content></section>");

    // Without "and", any asset matching the words is returned, so c2 comes back through its title.
    // With "and", only c1 does.
    assertEquals(Set.of("c1", "c2"), search(5, "apple banana").keySet());
    assertEquals(Set.of("c1"), search(5, "apple and banana").keySet());
    // documents past the live count still pass the filter once c1's are deleted
    index("5", "c3", "<section type='s' position='1'><content>apple banana</content></section>");
    // After c1 is deleted, c3 is the only remaining asset that must pass the filter.
    IndexManager.deindexAsset("5", "c1");
    assertEquals(Set.of("c3"), search(5, "apple and banana").keySet());
  }
}
