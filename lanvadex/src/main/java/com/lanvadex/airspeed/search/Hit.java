package com.lanvadex.airspeed.search;

/**
 * One search result entry of an asset: its index ("0" for the asset's metadata, else the section
 * position), type, thumbnail and view link (null when there is none).
 */
public class Hit {
  private String m_index;
  private String m_type;
  private String m_thumbnail;
  private String m_link;

  public Hit(String index, String type, String thumbnail, String link) {
    m_index = index;
    m_type = type;
    m_thumbnail = thumbnail;
    m_link = link;
  }

  public String getIndex() {return m_index;}

  public String getType() {return m_type;}

  public String getThumbnail() {return m_thumbnail;}

  public String getLink() {return m_link;}
}
