package com.lannedor.admob;

import android.os.Environment;

import java.io.File;

/**
 * @exclude
 * 
 * Manages the files in the ad data folder
 */
class AdFileManager {
	/**
	 * @exclude
	 * singleton class possessed by a static instance
	 */
	public static AdFileManager Instance = new AdFileManager();
	String rootPath;
	/**
	 * 10*1024*1024 = 10,485,760 bytes.
	 */
	static final long QUOTA_MEMORY = 10*1024*1024;
	
	/**
	 * Initiates a new instance of AdFileManager class
	 */
	public AdFileManager(){
		// Runs once when the static Instance is built. The ad folder under external storage is
		// created if it is absent.
		try{
			File a = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.lannedor.adMob");
			if (!a.exists()) {
				a.mkdirs();
			}
			
			rootPath = a.getAbsolutePath();
		}catch(Exception ex){
			ex.printStackTrace();
			rootPath = "";
		}
	}
	
	public String getRootPath(){
		return rootPath;
	}

	/**
	 * 
	 * @param path relative path of ad directory 
	 * @return absolute path of ad directory
	 */
	public String getAdPath(String path){
		return getAdPathFile(path).getAbsolutePath();
	}
	/**
	 * 
	 * @param path relative path of ad directory 
	 * @return file info of ad directory
	 */
	public File getAdPathFile(String path){
		return new File(rootPath, path);
	}

	/**
	 * Creates a new instance of AdInfo class and filling it with entire ad properties
	 * @param adId ID of an ad
	 * @return If successful will return an AdInfo object, Otherwise it returns <code>null</code>
	 */
	public AdInfo getAdInfo(String adId){
		AdInfo adInfo = null;
		// adId is used as a folder name directly under rootPath.
		File adDir = new File(rootPath, adId);
		if(adDir.exists() && adDir.isDirectory()){
			// get the file list
			File[] embededFiles = adDir.listFiles();
			
			if(embededFiles != null){
				
				// The first index.* file with a known type wins, in listFiles order. Returns null
				// when the folder is missing, unlistable, or has no such file.
				for (File file : embededFiles) {
					// look for the index.* file with a known type
					if("index".equalsIgnoreCase(AdUtil.getFilenameWithoutExtension(file))){
						String fileExt = AdUtil.getFilenameExtension(file);
						String type = AdType.getTypeByExtension(fileExt);
						// Extensions that AdType reports as "InvalidType" are skipped.
						if(!type.equalsIgnoreCase("InvalidType")){
							adInfo = new AdInfo();
							adInfo.id = adId;
							adInfo.indexFilePath = file.getAbsolutePath();
							adInfo.type = type;
							
							return adInfo;
						}
					}
				}
			}
		}
		return adInfo;
	}
	
	/**
	 * Cleans the ad folder content if it exceeds the maximum allocated space.<br/>
	 * maximum space is configured in QUOTA_MEMORY constant 
	 * 
	 */
	public void checkMemoryQuota(){
		try{
			File path = new File(rootPath);
			
			long allocated = AdUtil.getFileSize(path);
			// frees memory if it exceeds max allowed quota
			if (allocated > QUOTA_MEMORY) {
				// The whole root is passed to deltree rather than trimming individual ads to fit
				// the quota.
				AdUtil.deltree(path);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
}
