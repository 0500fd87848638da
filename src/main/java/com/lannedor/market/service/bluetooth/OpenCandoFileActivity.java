/*
 * Handles a VIEW intent for a file. A path ending in cando, in any letter case, is first renamed
 * to the same name with .apk in the same folder. AppUtil.installPackage then receives the
 * resulting path, and the activity finishes without showing anything.
 */
package com.lannedor.market.service.bluetooth;

import android.content.Intent;
import android.os.Bundle;

import com.lannedor.market.activity.base.BaseMarketActivity;
import com.lannedor.market.util.AppUtil;
import com.lannedor.market.util.PathUtil;

import java.io.File;

public class OpenCandoFileActivity extends BaseMarketActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
				String path = getIntent().getData().getPath();
				try {
					File srcFile = new File(path);
					if (PathUtil.getFilenameExtension(srcFile).equalsIgnoreCase("cando")) {
						File dstFile = new File(srcFile.getParent(), PathUtil.getFilenameWithoutExtension(srcFile) + ".apk");
						// If the rename fails, the original path is passed on unchanged.
						if (srcFile.renameTo(dstFile)) {
							path = dstFile.getAbsolutePath();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				AppUtil.installPackage(path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();

	}

}
