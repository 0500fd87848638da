/*
 * Settings screen that binds a language combo box and four preference checkboxes to SystemPrefs
 * and manages the image cache. At startup an executor runs CalculateMemoryTask, which writes the
 * cache size and the external storage size in MB into txtMem. The free button cancels any pending
 * calculation and runs FreeMemoryTask, which empties the cache directory and then starts a fresh
 * calculation. futureCalculate is the shared handle: it is set on each calculation start and
 * cleared when that calculation finishes. The executor is shut down in onDestroy.
 */
package com.lannedor.market.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.R;
import com.lannedor.market.activity.base.BaseMarketActivity;
import com.lannedor.market.image.ImageLoaderConfig;
import com.lannedor.market.util.GoogleAnalyticsHelper;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.MessageToast;
import com.lannedor.market.util.pref.SystemPrefs;
import com.lannedor.market.view.ComboBox;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Future;

public class SettingsActivity extends BaseMarketActivity {

	ComboBox cmbLang;
	CheckBox chkShowUpdateNotif, chkShowOfferNotif, chkEnableShake,
			chkShowGalleryOnWifiOnly;
	TextView txtMem;
	Button btnFreeMem;
	View btnEditCats;

	RealtimeTaskExecutor taskExecutor;
	/**
	 * Null once a calculation has finished, so the free button only cancels a calculation that is
	 * still pending.
	 */
	Future futureCalculate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionbarTitle(R.string.settings);

		initLayout();

		taskExecutor = new RealtimeTaskExecutor("Settings", 1, 4);
		futureCalculate = taskExecutor.execute(new CalculateMemoryTask());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (taskExecutor != null)
			taskExecutor.forceShutdown();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuSearch:
			onSearchRequested();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	void initLayout() {
		setContentView(R.layout.lyt_settings);

		cmbLang = (ComboBox) findViewById(R.id.cmbLang);
		cmbLang.addItem("فارسی");
		cmbLang.addItem("English");
		// Index 0 is chosen only for "fa"; any other current language selects index 1.
		if (LocaleUtil.CurrentLanguage.equalsIgnoreCase("fa"))
			cmbLang.setCurrentItem(0);
		else
			cmbLang.setCurrentItem(1);
		// The listener is attached only after setCurrentItem, so the initial selection is made
		// before onLangSelected is registered.
		cmbLang.setOnItemSelectedListener(onLangSelected);

		chkShowUpdateNotif = (CheckBox) findViewById(R.id.chkShowUpdateNotif);
		chkShowUpdateNotif.setChecked(SystemPrefs.getInstance()
				.isShowUpdateNotifications());
		// One listener serves all four checkboxes and tells them apart by identity.
		chkShowUpdateNotif.setOnCheckedChangeListener(onNotifCheckedChanged);

		chkShowOfferNotif = (CheckBox) findViewById(R.id.chkShowOfferNotif);
		chkShowOfferNotif.setChecked(SystemPrefs.getInstance()
				.isShowOfferNotifications());
		chkShowOfferNotif.setOnCheckedChangeListener(onNotifCheckedChanged);

		chkEnableShake = (CheckBox) findViewById(R.id.chkEnableShake);
		chkEnableShake.setChecked(SystemPrefs.getInstance().isShakeEnable());
		chkEnableShake.setOnCheckedChangeListener(onNotifCheckedChanged);
		
		chkShowGalleryOnWifiOnly = (CheckBox) findViewById(R.id.chkShowGalleryOnWifiOnly);
		chkShowGalleryOnWifiOnly.setChecked(SystemPrefs.getInstance().getShowGalleryOnWifiOnly());
		chkShowGalleryOnWifiOnly.setOnCheckedChangeListener(onNotifCheckedChanged);

		txtMem = (TextView) findViewById(R.id.txtMem);

		btnFreeMem = (Button) findViewById(R.id.btnFreeMem);
		btnFreeMem.setOnClickListener(onFreeMemClicked);

		btnEditCats = findViewById(R.id.btnEditCats);
		btnEditCats.setOnClickListener(onEditCatsClicked);
	}

	ComboBox.OnItemSelectedListener onLangSelected = new ComboBox.OnItemSelectedListener() {
		@Override
		public void onItemSelected(int index) {
			// Maps index 0 to "fa" and 1 to "en"; the change message is shown for any index.
			if (index == 0){
				LocaleUtil.setLanguage("fa");
			}
			else if (index == 1)
				LocaleUtil.setLanguage("en");
			
			MessageToast.makeText(SettingsActivity.this, getString(R.string.change_lang_msg)).show(1);
		}
	};

	View.OnClickListener onFreeMemClicked = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Stays disabled until FreeMemoryTask.onFinish, so a second tap cannot queue another
			// deletion while one is running.
			btnFreeMem.setEnabled(false);

			// A pending calculation is cancelled because a new one starts after the deletion.
			if (futureCalculate != null)
				futureCalculate.cancel(true);

			taskExecutor.execute(new FreeMemoryTask());
		}
	};

	View.OnClickListener onEditCatsClicked = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(SettingsActivity.this,
					CategoryListActivity.class);
			intent.putExtra("EditMode", CategoryListActivity.MODE_EDIT_ONLY);
			startActivity(intent);
		}
	};

	CompoundButton.OnCheckedChangeListener onNotifCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton btns, boolean isChecked) {
			// Each analytics event sends 1 when checked and 0 when unchecked; the gallery option
			// sends no event.
			if(btns == chkShowUpdateNotif){ 
				SystemPrefs.getInstance().setShowUpdateNotifications(isChecked);
				
				GoogleAnalyticsHelper.Instance.addEvent("settings", "settings_change", "notification_update", 
						isChecked ? (long)1 : 0);

			} else if(btns == chkShowOfferNotif){
				SystemPrefs.getInstance().setShowOfferNotifications(isChecked);

				GoogleAnalyticsHelper.Instance.addEvent("settings", "settings_change", "notification_offer", 
						isChecked ? (long)1 : 0);

			} else if(btns == chkEnableShake){ 
				SystemPrefs.getInstance().setShakeEnable(isChecked);

				// The shake and gallery options reuse the language-change message.
				MessageToast.makeText(SettingsActivity.this, getString(R.string.change_lang_msg)).show(1);
				GoogleAnalyticsHelper.Instance.addEvent("settings", "settings_change", "shake_enable", 
						isChecked ? (long)1 : 0);
			} else if(btns == chkShowGalleryOnWifiOnly){
				SystemPrefs.getInstance().setShowGalleryOnWifiOnly(isChecked);
				MessageToast.makeText(SettingsActivity.this, getString(R.string.change_lang_msg)).show(1);
			}
		}
	};

	class CalculateMemoryTask extends Task {
		long allocated, available;

		@Override
		public void onStart() {
			txtMem.setText(getString(R.string.calculating_mem));
		}

		@Override
		public void onExecute() {
			try {
				File cacheDir = ImageLoaderConfig.CacheDir;

				StatFs stat = new StatFs(Environment
						.getExternalStorageDirectory().getPath());
				// The long cast makes the product 64-bit: 4096-byte blocks × 7,812,500 blocks =
				// 32,000,000,000 bytes, which is 30,517 MB after integer division. An int product
				// would overflow past 2^31.
				available = (stat.getBlockSize() * (long) stat.getBlockCount())
						/ (1024 * 1024);

				allocated = getFileSize(cacheDir) / (1024 * 1024);
			} catch (Exception e) {
				e.printStackTrace();
				// On any failure both values are zero, so the label reads "0 MB / 0 MB".
				available = 0;
				allocated = 0;
			}
		}

		@Override
		public void onFinish() {
			futureCalculate = null;

			// Locale.US fixes the grouping separator, so 1234 is shown as "1,234 MB".
			txtMem.setText(String.format(Locale.US, "%,d MB / %,d MB",
					allocated, available));
		}

		/**
		 * Recursively sums file lengths in bytes. A null listing contributes 0, and an exception
		 * is logged while the sum gathered so far is still returned.
		 */
		public long getFileSize(File folder) {
			long foldersize = 0;
			try {
				File[] filelist = folder.listFiles();
				if (filelist != null) {
					for (File iter : filelist) {
						if (iter.isDirectory()) {
							foldersize += getFileSize(iter);
						} else {
							foldersize += iter.length();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return foldersize;
		}
	}

	class FreeMemoryTask extends Task {
		@Override
		public void onStart() {
			txtMem.setText(getString(R.string.deleting_mem));
		}

		@Override
		public void onExecute() {
			cleanDir(ImageLoaderConfig.CacheDir);
		}

		@Override
		public void onFinish() {
			btnFreeMem.setEnabled(true);
			// Starts a new calculation to refresh the label and stores its handle.
			futureCalculate = taskExecutor.execute(new CalculateMemoryTask());
		}

		/**
		 * Walks the tree depth-first, emptying each subdirectory before deleting it, because
		 * File.delete removes only empty directories. The top-level directory itself is kept, and
		 * delete results are not checked.
		 */
		private void cleanDir(File dir) {
			try {
				if (dir != null && dir.exists()) {
					File[] fileNames = dir.listFiles();
					if (fileNames != null && fileNames.length > 0) {
						for (File file : fileNames) {
							if (file.isDirectory()) {
								cleanDir(file);
							}
							file.delete();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
