/*
 * Shows an account-selection login panel laid out from XML, whose child views are looked up by id
 * once prepare runs. prepare wires the close button to popOut, the login button to a listener that
 * starts User.login, and the account combo box to an adapter backed by the accounts array. popUp
 * stores a new accounts array, refreshes the adapter and plays the entry animations; popOut plays
 * the exit animations and makes the panel invisible when the backdrop animation ends. A login
 * result always ends in popOut, whatever code comes back.
 */
package com.lannedor.market.dialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannedor.market.R;
import com.lannedor.util.AnimationListenerAdapter;
import com.lannedor.util.AppUtil;
import com.lannedor.util.LoginResult;
import com.lannedor.util.User;
import com.seldevik.v4.menu.ComboBox;
import com.seldevik.v4.menu.MenuAdapter;
import com.seldevik.v4.menu.MenuRow;

public class LoginDialog extends RelativeLayout {
	ImageButton close;
	Button login;
	/**
	 * Accounts shown in the combo box; popUp sets it and the adapter reads it, counting null as an
	 * empty list.
	 */
	public Account[] accounts;
	/**
	 * Fetched lazily on the first popUp.
	 */
	AccountManager manager;
	Handler handler = new Handler();

	public LoginDialog(Context context) {
		super(context);
	}

	public LoginDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoginDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run after the layout's children exist, because every lookup here is by id; popUp and
	 * popOut use close, so prepare has to come first.
	 */
	public void prepare() {
		((TextView) findViewById(R.id.account_label)).setTypeface(AppUtil.regularFace());

		((ComboBox) findViewById(R.id.account_combo)).lightOn();
		login = (Button) findViewById(R.id.login_btn);
		login.setTypeface(AppUtil.regularFace());
		close = (ImageButton) findViewById(R.id.close_btn);

		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popOut();
			}
		});

		login.setOnClickListener(authenticateListener);

		((ComboBox) findViewById(R.id.account_combo)).setAdapter(accountAdapter);
	}

	/**
	 * Adapter over the accounts field; it reads the field on each call, so popUp only has to swap
	 * the array and notify it.
	 */
	private MenuAdapter accountAdapter = new MenuAdapter() {
		public int getCount() {
			return accounts == null ? 0 : accounts.length;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		// No bounds check, so position must be below getCount, which is 0 while accounts is null.
		public Account getItem(int position) {
			return accounts[position];
		}
		
		@Override
		public String getText(int position) {
			return accounts[position].name;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is never reused.
			convertView = LayoutInflater.from(LoginDialog.this.getContext()).inflate(R.layout.combo_row, null);
			
			MenuRow row = (MenuRow)convertView.findViewById(R.id.row);
			// The last row gets BOTTOM and all others MIDDLE; with 3 accounts, positions 0 and 1
			// are MIDDLE and position 2 is BOTTOM.
			row.setPosition(position < getCount() - 1 ? MenuRow.RowPosition.MIDDLE : MenuRow.RowPosition.BOTTOM);
			TextView txt = (TextView) row.findViewById(R.id.item_text);
			
			txt.setTypeface(AppUtil.regularFace());
			txt.setText(getText(position));
			txt.setSingleLine(true);
			// Long account names are cut to one line ending in an ellipsis.
			txt.setEllipsize(TextUtils.TruncateAt.END);
			return convertView;
		}
	};

	OnClickListener authenticateListener = new OnClickListener() {
		public void onClick(View v) {
			User.login(new LoginResult() {
				@Override
				public void OnLoginResult(int result) {
					// Codes 0 to 4 each map to one message string; any other code shows no toast.
					switch (result) {
					case 0:
						Toast.makeText(LoginDialog.this.getContext(), R.string.msg_loggedIn, Toast.LENGTH_LONG).show();
						break;
					case 1:
						Toast.makeText(LoginDialog.this.getContext(), R.string.msg_signUp_first, Toast.LENGTH_LONG).show();
						break;
					case 2:
						Toast.makeText(LoginDialog.this.getContext(), R.string.msg_incorrect_user_pass, Toast.LENGTH_LONG).show();
						break;
					case 3:
						Toast.makeText(LoginDialog.this.getContext(), R.string.msg_server_error, Toast.LENGTH_LONG).show();
						break;
					case 4:
						Toast.makeText(LoginDialog.this.getContext(), R.string.msg_unknown_error, Toast.LENGTH_LONG).show();
						break;
					}
					
					// Runs for every result, failures included, so the panel closes even when
					// login did not succeed.
					popOut();	
				}
			});
		}
	};

	public void popUp(Account[] accounts) {
		if (manager == null) manager = AccountManager.get(getContext());

		this.accounts = accounts;
		// Notified after the array swap so the combo box reads the new count and rows.
		accountAdapter.notifyDataSetChanged();

		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_popup);
		Animation right_in = AnimationUtils.loadAnimation(getContext(), R.anim.right_in);
		Animation text_fade = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		Animation left_in = AnimationUtils.loadAnimation(getContext(), R.anim.left_in);

		anim.setDuration(1000);
		text_fade.setDuration(1000);
		text_fade.setStartOffset(100);
		right_in.setDuration(700);
		left_in.setDuration(700);

		anim.setFillAfter(true);
		text_fade.setFillAfter(true);
		text_fade.setFillAfter(true);
		right_in.setFillAfter(true);
		left_in.setFillAfter(true);

		// setAnimation only attaches the fade, which runs when these views are next drawn, while
		// startAnimation below starts at once.
		findViewById(R.id.account_label).setAnimation(text_fade);
		findViewById(R.id.account_combo).setAnimation(text_fade);

		findViewById(R.id.dialog_back).startAnimation(anim);
		// The login button slides in over 700 ms, settling 300 ms before the 1000 ms backdrop
		// popup ends.
		findViewById(R.id.login_btn).startAnimation(left_in);
		close.startAnimation(text_fade);
	}

	public void popOut() {
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_popout);
		Animation text_fade = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		Animation right_in = AnimationUtils.loadAnimation(getContext(), R.anim.right_out);
		Animation left_in = AnimationUtils.loadAnimation(getContext(), R.anim.left_out);

		anim.setDuration(1000);
		text_fade.setDuration(1000);
		text_fade.setStartOffset(100);
		right_in.setDuration(700);
		left_in.setDuration(700);

		anim.setFillAfter(true);
		text_fade.setFillAfter(true);
		text_fade.setFillAfter(true);
		right_in.setFillAfter(true);
		left_in.setFillAfter(true);

		findViewById(R.id.account_label).setAnimation(text_fade);
		findViewById(R.id.account_combo).setAnimation(text_fade);

		findViewById(R.id.dialog_back).startAnimation(anim);
		findViewById(R.id.login_btn).startAnimation(left_in);
		close.startAnimation(text_fade);

		// Only the end of the backdrop animation hides the panel, and it stays in the hierarchy as
		// INVISIBLE rather than being removed.
		anim.setAnimationListener(new AnimationListenerAdapter() {
			public void onAnimationEnd(Animation animation) {
				setVisibility(INVISIBLE);
			}
		});
	}
}
