/*
 * Shows the user's profile and friend list on a two-page pager: page 0 holds the nickname and
 * phone number fields, and page 1 holds a list of users with a checkbox on each row. After a short
 * delay, GetFriendsTask fetches the saved friends and the line number from AccountServiceProxy and
 * shows every saved friend checked. The find button runs FindFriendsTask, which sends the device
 * contacts' emails and phone numbers to the server and replaces the list with the matches. On stop
 * and on back, save writes the fields and the checked users into User and sends their ids to
 * syncFriends.
 */
package com.lannedor.market.setting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannedor.communication.AccountServiceProxy;
import com.lannedor.market.R;
import com.lannedor.market.apps.AppsPageAdapter;
import com.lannedor.market.navigation.AndActivity;
import com.lannedor.market.model.UserModel;
import com.lannedor.util.AppUtil;
import com.lannedor.util.User;
import com.seldevik.dialog.CustomProgressDialog;
import com.seldevik.util.ColorUtils;
import com.viewpagerindicator.TitlePageIndicator;

import greendroid.graphics.drawable.ActionBarDrawable;
import greendroid.widget.NormalActionBarItem;

import java.util.ArrayList;
import java.util.List;

public class FriendsActivity extends AndActivity {

	ViewPager pager;
	TitlePageIndicator indicator;
	RelativeLayout info;
	ListView friendsList;
	/**
	 * Saved friends from GetFriendsTask; null until that task has run, or if the lookup returned
	 * null. It is written on the background thread and later read by the FriendsAdapter
	 * constructor and by save.
	 */
	List<UserModel> myFriends;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.friends);
		addActionBarItem(
				getActionBar_2().newActionBarItem(NormalActionBarItem.class)
						.setDrawable(
								new ActionBarDrawable(this,
										R.drawable.ic_action_search)),
				R.id.finder_item);
		pager = (ViewPager) findViewById(R.id.pager);
		indicator = (TitlePageIndicator) findViewById(R.id.indicator);

		// Page order matters: index 0 is the profile page and index 1 the friends list, which
		// loadFriends selects with setCurrentItem(1); the friends_titles entries are matched to
		// pages by index.
		ArrayList<View> layouts = new ArrayList<View>();
		info = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.personal_info, null);
		layouts.add(info);
		layouts.add(createFriendsList());
		String[] titles = getResources().getStringArray(R.array.friends_titles);
		AppsPageAdapter adapter = new AppsPageAdapter(titles, layouts, this);
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);

		int color = ColorUtils.getColor(R.color.home_background);
		float density = getResources().getDisplayMetrics().density;
		indicator.setFooterColor(color);
		// Multiplying by density turns dp into pixels; at density 2.0 the footer line is 2px and
		// the indicator 6px.
		indicator.setFooterLineHeight(1 * density); // 1dp
		indicator.setFooterIndicatorHeight(3 * density); // 3dp
		indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		indicator.setTextColor(color);
		indicator.setSelectedColor(color);
		indicator.setTypeface(AppUtil.regularFace());
		indicator.setTextSize(getResources().getDimension(
				R.dimen.text_medium_size));

		((TextView) info.findViewById(R.id.nickname_label))
				.setTypeface(AppUtil.regularFace());
		getActionBar_2()
				.setTypeface(
						AppUtil.regularFace(),
						(int) getResources().getDimension(
								R.dimen.text_title_size));
		((TextView) info.findViewById(R.id.vas_label))
				.setTypeface(AppUtil.regularFace());
		((EditText) info.findViewById(R.id.phone_number_field))
				.setTypeface(AppUtil.regularFace());
		((EditText) info.findViewById(R.id.phone_number_field))
				.setText(User.lineNumber());
		((Button) info.findViewById(R.id.find_friends_btn))
				.setTypeface(AppUtil.regularFace());
		// Each click starts a new FindFriendsTask behind a dialog that cannot be cancelled, and
		// that task's onPostExecute dismisses it.
		info.findViewById(R.id.find_friends_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CustomProgressDialog dialog = new CustomProgressDialog(FriendsActivity.this, 
								R.string.search_hint);
						dialog.setCancelable(false);
						dialog.setTypeface(AppUtil.blackFace());
						dialog.setTextSize(25);
						// The dialog returned by create_2 is the one shown and handed to the task,
						// so the reference is reassigned first.
						dialog = dialog.create_2();
						dialog.show();
						new FindFriendsTask(dialog).execute();
					}
				});
		// Fills the nickname field before the delayed fetch below can run.
		loadAccount();
		// postDelayed queues the fetch on the UI thread, so it runs after onCreate has returned;
		// GetFriendsTask.onPostExecute dismisses this dialog.
		pager.postDelayed(new Runnable() {
			@Override
			public void run() {
				CustomProgressDialog dialog = new CustomProgressDialog(FriendsActivity.this, 
						R.string.fetch_data);
				dialog.setCancelable(false);
				dialog.setTypeface(AppUtil.blackFace());
				dialog.setTextSize(25);
				dialog = dialog.create_2();
				dialog.show();
				new GetFriendsTask(dialog).execute();
			}
		}, 200);
	}

	/**
	 * If no account of this type exists, the nickname field is cleared to "", and the next save
	 * stores that empty nickname into User.
	 */
	void loadAccount() {
		AccountManager am = AccountManager.get(this);
		Account[] accounts = am
				.getAccountsByType("com.lannedor.account.authentication");
		if (accounts == null || accounts.length == 0) {
			((EditText) info.findViewById(R.id.nickname)).setText("");
			return;
		}
		((EditText) info.findViewById(R.id.nickname)).setText(User.nickname());
	}

	/**
	 * Builds page 1 in code: a full-size LinearLayout wrapping friendsList, with no margins, no
	 * dividers and a transparent cache colour hint. Its adapter is set later by GetFriendsTask or
	 * loadFriends; until then save skips the friend sync.
	 */
	private View createFriendsList() {
		LinearLayout pane = new LinearLayout(this);
		pane.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.leftMargin = 0;
		params.rightMargin = 0;
		params.topMargin = 0;
		friendsList = new ListView(this);
		friendsList.setLayoutParams(params);
		friendsList.setSelector(R.drawable.list_selector);
		friendsList.setDrawSelectorOnTop(false);
		friendsList.setSmoothScrollbarEnabled(true);
		friendsList.setVerticalScrollBarEnabled(false);
		friendsList.setCacheColorHint(0x00000000);
		friendsList.setDividerHeight(0);
		friendsList.setVerticalFadingEdgeEnabled(true);
		friendsList.setFadingEdgeLength(40);
		pane.addView(friendsList);
		return pane;
	}

	@Override
	protected void onStop() {
		// Saving here runs every time the activity stops, so friends are synced each time;
		// onBackPressed also saves and then calls postInformation.
		save();
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		save();
		AccountServiceProxy.instance().postInformation();
		super.onBackPressed();
	}

	private void save() {
		User.nickname(((EditText) findViewById(R.id.nickname)).getText()
				.toString());
		User.lineNumber(((EditText) info
				.findViewById(R.id.phone_number_field)).getText().toString());
		// Friend sync runs only once some FriendsAdapter has been set on the list.
		if (friendsList.getAdapter() != null) {
			List<UserModel> friends = ((FriendsAdapter) friendsList.getAdapter())
					.getFriends();
			// the adapter may hold no list when the server lookup failed
			if (friends == null) {
				return;
			}
			List<String> syncable = new ArrayList<String>();
			// The stored friend list is cleared first, so unchecked rows drop out. Only checked
			// rows and saved friends not among the rows are re-added and sent in syncable.
			User.friends("");
			// First, every checked row of the list currently shown is stored and queued for sync.
			for (UserModel friend : friends) {
				if (friend.isFriend()) {
					User.addFriend(friend.getId(), true);
					syncable.add(friend.getId());
				}
			}
			// Example: the saved friends A and B are shown, the user unchecks B, searches and gets
			// [C], then checks C. The first loop adds C. Here A is checked and not in [C], so it
			// is added. B was unchecked through its own row object, so it is skipped. The result
			// is A and C.
			if (myFriends != null) {
				for (UserModel friend : myFriends) {
					if (friend.isFriend() && !friends.contains(friend)) {
						User.addFriend(friend.getId(), true);
						syncable.add(friend.getId());
					}
				}
			}
			// The list is sent even when it is empty, for example when every row is unchecked,
			// which clears the server-side friends as well as User's.
			AccountServiceProxy.instance()
					.syncFriends(User.getUserId(), syncable);
		}
	}

	/**
	 * Queries every phone row in the contacts provider, giving one entry per number. A contact
	 * with two numbers yields two entries, and a number shared by two contacts appears twice.
	 */
	private List<String> readContactsPhone() {
		List<String> mobiles = new ArrayList<String>();
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID };
		Cursor people = getContentResolver().query(uri, projection, null, null,
				null);
		// Column indexes are resolved once from the projection before the loop.
		int indexName = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		int indexNumber = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		int indexId = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

		if (people.moveToFirst()) {
			do {
				String name = people.getString(indexName);
				String number = people.getString(indexNumber);
				String id = people.getString(indexId);
				System.err.println(name + " : " + number + " : " + id);
				// Only dashes are removed, so "12-34" becomes "1234" while spaces and other
				// separators stay.
				mobiles.add(number.replaceAll("-", ""));
			} while (people.moveToNext());
		}
		people.close();
		return mobiles;
	}

	/**
	 * Same walk as readContactsPhone over email rows, giving one entry per address, unchanged.
	 */
	private List<String> readContactsEmail() {
		List<String> emails = new ArrayList<String>();
		Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		String[] projection = { ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.ADDRESS,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID };
		Cursor people = getContentResolver().query(uri, projection, null, null,
				null);
		int indexName = people.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
		int indexemail = people.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
		int indexId = people.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);

		if (people.moveToFirst()) {
			do {
				String name = people.getString(indexName);
				String email = people.getString(indexemail);
				String id = people.getString(indexId);
				System.err.println(name + " : " + email + " : " + id);
				emails.add(email);
			} while (people.moveToNext());
		}
		people.close();
		return emails;
	}

	/**
	 * Replaces the list with search results and switches to the friends page; a null list shows no
	 * rows, because getCount returns 0.
	 */
	private void loadFriends(List<UserModel> friends) {
		friendsList.setAdapter(new FriendsAdapter(friends));
		pager.setCurrentItem(1);
	}

	private class FindFriendsTask extends
			AsyncTask<Void, Void, List<UserModel>> {

		Dialog dialog;
		
		public FindFriendsTask(Dialog dialog) {
			this.dialog = dialog;
		}
		
		@Override
		protected List<UserModel> doInBackground(Void... params) {
			// Both contact queries run here on the background thread before findFriends is called.
			List<UserModel> friends = AccountServiceProxy.instance()
					.findFriends(readContactsEmail(), readContactsPhone());
			return friends;
		}

		@Override
		protected void onPostExecute(List<UserModel> friends) {
			super.onPostExecute(friends);
			// The dialog is dismissed before the list is replaced.
			dialog.dismiss();
			loadFriends(friends);
		}
	}

	/**
	 * Each row's checked state lives in its UserModel, so save reads the choices back through
	 * getFriends rather than from the row views.
	 */
	public class FriendsAdapter extends BaseAdapter {
		List<UserModel> friends;
		LayoutInflater inflater;

		public FriendsAdapter(List<UserModel> friends) {
			this.friends = friends;
			inflater = LayoutInflater.from(FriendsActivity.this);
			// myFriends is filled by GetFriendsTask, so a search result already among the saved
			// friends starts checked. The match goes through UserModel.contains/equals.
			if (friends != null && myFriends != null) {
				for (UserModel f : friends) {
					if (myFriends.contains(f)) {
						f.setFriend(true);
					}
				}
			}
		}

		@Override
		public int getCount() {
			// A null list yields zero rows instead of failing.
			return friends == null ? 0 : friends.size();
		}

		@Override
		public UserModel getItem(int i) {
			return friends.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// A fresh row is inflated on every call and the recycled view is ignored, so each
			// CheckBox gets exactly one listener. setChecked runs before that listener is
			// attached, so restoring the state does not write back into item.
			View v = inflater.inflate(R.layout.friend_row, null);
			v.setBackgroundResource(R.drawable.list_selector);
			TextView nickname = ((TextView) v.findViewById(R.id.friend_name));
			TextView email = ((TextView) v.findViewById(R.id.friend_email));
			nickname.setTypeface(AppUtil.regularFace());
			email.setTypeface(AppUtil.regularFace());
			final UserModel item = getItem(i);
			nickname.setText(item.getNickname());
			email.setText(item.getUsername());
			((CheckBox) v.findViewById(R.id.isFriend)).setChecked(item.isFriend());
			((CheckBox) v.findViewById(R.id.isFriend))
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Writes straight into the UserModel; when GetFriendsTask set the
							// adapter, these are the same objects held in myFriends.
							item.setFriend(isChecked);
						}
					});
			return v;
		}

		public List<UserModel> getFriends() {
			return friends;
		}
	}

	/**
	 * Makes two server calls in sequence on the background thread: the saved friends first, then
	 * the line number.
	 */
	private class GetFriendsTask extends
			AsyncTask<Void, Void, List<UserModel>> {

		Dialog dialog;
		/**
		 * Written in doInBackground and read in onPostExecute on the UI thread.
		 */
		String lineNumber;
		
		public GetFriendsTask(Dialog dialog) {
			this.dialog = dialog;
		}
		
		@Override
		protected List<UserModel> doInBackground(Void... params) {
			// This is stored in the field as well as returned, so FriendsAdapter can mark search
			// results that match.
			myFriends = AccountServiceProxy.instance().getFriends(User.getUserId());
			lineNumber = AccountServiceProxy.instance().getLineNumber(User.getUserId());
			return myFriends;
		}

		@Override
		protected void onPostExecute(List<UserModel> friends) {
			super.onPostExecute(friends);
			// Every saved friend is shown checked. A null result leaves the adapter unset, so save
			// will not sync friends.
			if (friends != null) {
				for (UserModel f : friends) {
					f.setFriend(true);
				}
				friendsList.setAdapter(new FriendsAdapter(friends));
			}
			// A non-empty looked-up line number overwrites the one taken from User in onCreate.
			if (lineNumber != null && lineNumber.length() > 0) {
				((EditText)info.findViewById(R.id.phone_number_field)).setText(lineNumber);
			}
			// The dialog is dismissed last, even when nothing was loaded.
			dialog.dismiss();
		}
	}
}
