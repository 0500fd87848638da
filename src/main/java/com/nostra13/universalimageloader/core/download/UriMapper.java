package com.nostra13.universalimageloader.core.download;

/**
 * Mapper of an image uri to another one
 * 
 */
public interface UriMapper {
  /**
   * Get mapped uri
   * 
   * @param baseUri original uri of image
   * @return mapped uri
   */
  String map(String baseUri);
}
