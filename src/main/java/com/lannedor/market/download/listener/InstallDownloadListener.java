/*
 * On completion passes the downloaded file's path to AppUtil.installPackage; every other event
 * falls through to the empty base methods.
 */
package com.lannedor.market.download.listener;

import com.lannedor.market.model.BaseModel;
import com.lannedor.market.util.AppUtil;

public class InstallDownloadListener extends DownloadListener
{
	@Override
	public void onDownloadCompleted(BaseModel downloadItem, String filename)
	{
		AppUtil.installPackage(filename);
	}
}
