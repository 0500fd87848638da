/*
 * Supplies a UriMapper that passes every image uri through unchanged.
 */
package com.nostra13.universalimageloader.core.download;

/**
 * Identity mapper
 * 
 */
public class DefaultUriMapper implements UriMapper {
  @Override
  public String map(String uri) {
    // Null input is returned as null.
    return uri;
  }
}
