package com.lannedor.market.service.bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lannedor.market.util.PathUtil;

import java.io.File;
import java.io.IOException;

public class SendApkFileActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {
			if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
				Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

				File sendingFile = new File(uri.getPath());
				Log.i("test", "Sending "+sendingFile.getAbsolutePath()+" through CanDo...");
				if (isPrivateFile(sendingFile))
					Log.i("test", "Sending file is not accessible!!!");
				else if (sendingFile.exists())
				{
					File path = new File(PathUtil.getCachePath(), "send/"+ PathUtil.getFilenameWithoutExtension(sendingFile) +".cando");
					path.getParentFile().mkdirs();
					if (PathUtil.copyFile(sendingFile, path ))
					{
						Intent i = new Intent(this, SendCandoFileActivity.class);
						i.putExtra(SendCandoFileActivity.EXTRA_FILE_PATH, path.getAbsolutePath());
						startActivity(i);
					}
				}
				else
					Log.i("test", "Sending file doesn't exist!!!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();

	}

	private boolean isPrivateFile(File f) throws IOException {
		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(dataDir);
	}

}
