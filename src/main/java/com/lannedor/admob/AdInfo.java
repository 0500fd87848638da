package com.lannedor.admob;

/**
 * A plain holder filled by AdFileManager.getAdInfo, which leaves traceId unset.
 */
class AdInfo {
	
	/**
	 * location of index file
	 */
	public String indexFilePath;
	/**
	 * local id of ad
	 */
	public String id;
	/**
	 * Type of ad as defined in <code>{@link AdType}</code>
	 */
	public String type;
	
	/**
	 * tracing id returned from server
	 */
	public String traceId;
}
