/*
 * Shows and edits the signed-in user's profile. onCreate starts two requests at once: the profile
 * from User, which replaces profileInfo and fills the fields, and the credit from a
 * ProfileDataProvider kept in DataProviderManager under an id that survives recreation. Full name,
 * gender and birth date are only gathered into profileInfo and are sent together on Save. Nickname
 * change, credit redeeming and logout each act at once through their own calls. lytLoading is
 * shown while a profile, save, nickname or redeem request runs, and that request's callbacks hide
 * it.
 */
package com.lannedor.market.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lannedor.account.OnAccountRemoveListener;
import com.lannedor.account.OnResultReceivedListener;
import com.lannedor.account.UserProfileInfo;
import com.lannedor.account.auth.Authenticator;
import com.lannedor.market.R;
import com.lannedor.market.activity.base.BaseMarketActivity;
import com.lannedor.market.communication.InappServiceProxy;
import com.lannedor.market.dialog.ChangeNicknameDialog;
import com.lannedor.market.dialog.EnterCreditCodeDialog;
import com.lannedor.market.provider.DataProvider;
import com.lannedor.market.provider.DataProviderManager;
import com.lannedor.market.provider.ProfileDataProvider;
import com.lannedor.market.user.User;
import com.lannedor.market.util.MessageToast;
import com.lannedor.market.util.StringUtil;

import java.util.Calendar;

/**
 * The signed-in user's profile: user name, nickname, full name, gender and birth date from the
 * account server, the credit from ProfileDataProvider (with redeeming a credit code), changing the
 * user name, and logging out, which removes the account.
 */
public class ProfileActivity extends BaseMarketActivity {

	ProfileDataProvider dataProvider;
	/**
	 * Starts empty, so the birth date picker and Save find null fields rather than a null object
	 * until the server's profile replaces it.
	 */
	UserProfileInfo profileInfo = new UserProfileInfo();

	View lytLoading;
	TextView txtUsername, txtNickname, txtBirthDate, txtCredit;
	EditText edtFullName;
	RadioButton rdoMale, rdoFemale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionbarTitle(R.string.profile);

		// Empty on a first start. After recreation it is the id onSaveInstanceState stored, so the
		// manager can be asked for the same provider.
		String id = "";
		if (savedInstanceState != null)
			id = savedInstanceState.getString("data-provider-id");
		dataProvider = DataProviderManager.Instance.getProfileProvider(id);

		initLayout();

		// Only the profile request's callbacks hide this view again; the credit request leaves it
		// alone.
		lytLoading.setVisibility(View.VISIBLE);
		User.getUserProfileInfo(onProfileReceived);
		dataProvider.provideMyCredit(onCreditProvided);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (dataProvider != null)
			DataProviderManager.Instance.destroyProvider(dataProvider.id);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (dataProvider != null)
			outState.putString("data-provider-id", dataProvider.id);
	}

	void initLayout() {
		setContentView(R.layout.act_profile);

		lytLoading = findViewById(R.id.lytLoading);
		// A click listener makes the loading view clickable, so it consumes taps on it while it
		// shows.
		lytLoading.setOnClickListener(emptyClickListener);

		txtUsername = (TextView) findViewById(R.id.txtUsername);
		// Username and nickname first come from User, before the server's profile arrives;
		// showProfile replaces the nickname only when the server's is not null.
		txtUsername.setText(User.getUsername());
		txtNickname = (TextView) findViewById(R.id.txtNickname);
		txtNickname.setText(User.getNickname());
		edtFullName = (EditText) findViewById(R.id.edtFullName);
		rdoMale = (RadioButton) findViewById(R.id.rdoMale);
		rdoFemale = (RadioButton) findViewById(R.id.rdoFemale);
		txtBirthDate = (TextView) findViewById(R.id.txtBirthDate);
		txtBirthDate.setOnClickListener(onBirthDateClicked);
		txtCredit = (TextView) findViewById(R.id.txtCredit);

		findViewById(R.id.btnChangeNickname).setOnClickListener(onChangeNicknameClicked);
		findViewById(R.id.btnSave).setOnClickListener(onSaveClicked);
		findViewById(R.id.btnRedeem).setOnClickListener(onRedeemClicked);
		findViewById(R.id.btnChangeUsername).setOnClickListener(onChangeUsernameClicked);
		findViewById(R.id.btnLogout).setOnClickListener(onLogoutClicked);
	}

	void showProfile() {
		if (profileInfo.nickname != null)
			txtNickname.setText(profileInfo.nickname);
		edtFullName.setText(profileInfo.fullname);
		// A null gender checks neither button, and so does any value other than 0 and 1. Gender 1,
		// for example, leaves rdoMale unchecked and checks rdoFemale.
		rdoMale.setChecked(profileInfo.gender != null && profileInfo.gender == 0);
		rdoFemale.setChecked(profileInfo.gender != null && profileInfo.gender == 1);
		txtBirthDate.setText(StringUtil.formatDate(profileInfo.birthDate));
	}

	View.OnClickListener emptyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	OnResultReceivedListener onProfileReceived = new OnResultReceivedListener() {
		@Override
		public void onResult(Object result) {
			lytLoading.setVisibility(View.GONE);
			// The result replaces profileInfo as a whole, so the empty starting instance is
			// dropped.
			profileInfo = (UserProfileInfo) result;
			showProfile();
		}

		@Override
		public void onFail() {
			lytLoading.setVisibility(View.GONE);
			MessageToast.makeText(ProfileActivity.this, getString(R.string.Server_Error)).show(Toast.LENGTH_LONG);
		}
	};

	DataProvider.OnDataProvidedListener onCreditProvided = new DataProvider.OnDataProvidedListener() {
		@Override
		public void onFinish(Object... objs) {
			// A null credit leaves the text as it was.
			if (dataProvider.myCredit.data != null)
				txtCredit.setText(StringUtil.formatPrice((Integer) dataProvider.myCredit.data, false));
		}
	};

	View.OnClickListener onBirthDateClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The picker opens at the stored birth date, or at today when none is known. Calendar
			// months are 0-based, as the dialog's are, so they pass straight through.
			Calendar c = Calendar.getInstance();
			if (profileInfo.birthDate != null)
				c.setTimeInMillis(profileInfo.birthDate);
			new DatePickerDialog(ProfileActivity.this, onBirthDateSet, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
		}
	};

	DatePickerDialog.OnDateSetListener onBirthDateSet = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar c = Calendar.getInstance();
			// clear() zeroes the time of day, so the stored value is midnight of the picked day in
			// the default time zone; without it the current hour, minutes and milliseconds would
			// be kept. The date only reaches the server with the next Save.
			c.clear();
			c.set(year, monthOfYear, dayOfMonth);
			profileInfo.birthDate = c.getTimeInMillis();
			txtBirthDate.setText(StringUtil.formatDate(profileInfo.birthDate));
		}
	};

	View.OnClickListener onSaveClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			profileInfo.fullname = edtFullName.getText().toString().trim();
			// Gender is set only when a button is checked; otherwise it keeps its previous value,
			// which is null if the server had none. The whole profileInfo is sent, nickname and
			// birth date included.
			if (rdoMale.isChecked())
				profileInfo.gender = 0;
			else if (rdoFemale.isChecked())
				profileInfo.gender = 1;

			lytLoading.setVisibility(View.VISIBLE);
			User.setUserProfileInfo(profileInfo, onProfileSaved);
		}
	};

	OnResultReceivedListener onProfileSaved = new OnResultReceivedListener() {
		@Override
		public void onResult(Object result) {
			lytLoading.setVisibility(View.GONE);
			MessageToast.makeText(ProfileActivity.this, getString(R.string.profile_saved)).show(Toast.LENGTH_SHORT);
		}

		@Override
		public void onFail() {
			lytLoading.setVisibility(View.GONE);
			MessageToast.makeText(ProfileActivity.this, getString(R.string.Server_Error)).show(Toast.LENGTH_LONG);
		}
	};

	View.OnClickListener onChangeNicknameClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new ChangeNicknameDialog(ProfileActivity.this, onNicknameEntered).show(txtNickname.getText().toString());
		}
	};

	ChangeNicknameDialog.ChangeNicknameActionListener onNicknameEntered = new ChangeNicknameDialog.ChangeNicknameActionListener() {
		@Override
		public void onSendClicked(final String nickname) {
			lytLoading.setVisibility(View.VISIBLE);
			// The nickname is sent at once, apart from Save. On success profileInfo.nickname is
			// updated too, so a later Save sends the new one. A false result gets the same server
			// error as onFail.
			User.setNickname(nickname, new OnResultReceivedListener() {
				@Override
				public void onResult(Object result) {
					lytLoading.setVisibility(View.GONE);
					// The task answers whether the server took the nickname.
					if ((Boolean) result) {
						profileInfo.nickname = nickname;
						txtNickname.setText(nickname);
						MessageToast.makeText(ProfileActivity.this, getString(R.string.name_changed_success)).show(Toast.LENGTH_SHORT);
					} else
						MessageToast.makeText(ProfileActivity.this, getString(R.string.Server_Error)).show(Toast.LENGTH_LONG);
				}

				@Override
				public void onFail() {
					lytLoading.setVisibility(View.GONE);
					MessageToast.makeText(ProfileActivity.this, getString(R.string.Server_Error)).show(Toast.LENGTH_LONG);
				}
			});
		}
	};

	View.OnClickListener onRedeemClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new EnterCreditCodeDialog(ProfileActivity.this, onCreditCodeEntered).show();
		}
	};

	EnterCreditCodeDialog.OnEnterCreditCodeListener onCreditCodeEntered = new EnterCreditCodeDialog.OnEnterCreditCodeListener() {
		@Override
		public void onEnterClicked(String code) {
			lytLoading.setVisibility(View.VISIBLE);
			// The outcome arrives in onRedeemed as an Integer result code in objs[0].
			dataProvider.redeem(code, onRedeemed);
		}
	};

	DataProvider.OnDataProvidedListener onRedeemed = new DataProvider.OnDataProvidedListener() {
		@Override
		public void onFinish(Object... objs) {
			lytLoading.setVisibility(View.GONE);
			int resultCode = (Integer) objs[0];
			// Success charges the account, so the credit is asked for again with true as the extra
			// argument. The two network codes give a network error, and every other code is shown
			// as an invalid coupon.
			if (resultCode == InappServiceProxy.RESULT_OK) {
				MessageToast.makeText(ProfileActivity.this, getString(R.string.your_account_charged)).show(Toast.LENGTH_LONG);
				dataProvider.provideMyCredit(onCreditProvided, true);
			} else if (resultCode == InappServiceProxy.RESULT_ERROR_NETWORK_TIMEOUT || resultCode == InappServiceProxy.RESULT_ERROR_NETWORK_IO)
				MessageToast.makeText(ProfileActivity.this, getString(R.string.Network_Error)).show(Toast.LENGTH_LONG);
			else
				MessageToast.makeText(ProfileActivity.this, getString(R.string.invalid_coupon)).show(Toast.LENGTH_LONG);
		}
	};

	View.OnClickListener onChangeUsernameClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			User.changeUsername(ProfileActivity.this, 0);
		}
	};

	View.OnClickListener onLogoutClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// As the settings screen does, removal is allowed only while the app removes the account.
			Authenticator.allowToRemove = true;
			// Both callbacks reset the flag. On removal the caller gets RESULT_OK and the screen
			// closes; on failure it stays open with an error.
			User.removeAccount(new OnAccountRemoveListener() {
				@Override
				public void onAccountRemoved() {
					Authenticator.allowToRemove = false;
					setResult(RESULT_OK);
					finish();
				}

				@Override
				public void onAccountRemovalFailed() {
					Authenticator.allowToRemove = false;
					MessageToast.makeText(ProfileActivity.this, getString(R.string.Unknown_Error)).show(Toast.LENGTH_LONG);
				}
			});
		}
	};
}
