package com.lanvadex.airspeed.search;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.File;

/**
 * Entry points for an account's index: where it lives, and indexing or de-indexing one asset's
 * document-metadata file.
 */
public class IndexManager {

  /**
   * The index folder of an account, under the configured index root. It is not created here:
   * AccountIndex creates a new index only when the folder is missing.
   */
  public static File getAccountRoot(String account) {
    return new File(ConfigProperty.indexRoot, account);
  }

  /**
   * Indexes an asset's document-metadata file into the account's index
   */
  public static void indexAsset(String account, String dataFile, String assetId) throws Exception {
    AccountIndex.getInstance(getAccountRoot(account), account).indexAsset(dataFile, assetId);
  }

  /**
   * Removes all of an asset's documents from the account's index
   */
  public static void deindexAsset(String account, String assetId) throws Exception {
    AccountIndex.getInstance(getAccountRoot(account), account).deindexAsset(assetId);
  }
}
