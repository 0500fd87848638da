/*
 * Asks whether to pay directly or to save a card first, and returns the choice to the caller.
 * Listeners that share the disableRadioEvent flag keep the two radio buttons mutually exclusive.
 * The "don't show" checkbox is enabled only while direct payment is selected. Continue either
 * saves the checkbox to SystemPrefs and returns option 1, or starts AddCardActivity and, on
 * RESULT_OK, returns option 0 with the card id it sent back.
 */
package com.lannedor.market.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.lannedor.market.R;
import com.lannedor.market.activity.base.BasePaymentActivity;
import com.lannedor.market.util.pref.SystemPrefs;

//Activity to ask for user choose registering card or paying directly.
public class PayAskRegisterActivity extends BasePaymentActivity {
	
	/**
	 * Extras of the result read by the caller; RESPONSE_CARD_ID is also the key read from
	 * AddCardActivity's result.
	 */
	public static final String RESPONSE_CARD_ID = "CardId";
	public static final String RESPONSE_SELECTED_OPTION = "SelectedOption";

	public static final int REQID_ADD_CARD = 1001;
	
	RadioButton rdSaveInfo;
	RadioButton rdDirect;
	CheckBox chkDontShow;
	Button btnContinue;
	/**
	 * Set while one listener changes the other radio button, so the second listener's callback
	 * returns without echoing the change back.
	 */
	boolean disableRadioEvent = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initLayout();
	}
	
	void initLayout(){
		setContentView(R.layout.activity_pay_step1);
		
		rdSaveInfo = (RadioButton)findViewById(R.id.rdSaveInfo);
		rdDirect = (RadioButton)findViewById(R.id.rdDirect);
		chkDontShow = (CheckBox)findViewById(R.id.chkDontShow);
		btnContinue = (Button)findViewById(R.id.btnContinue);
		
		rdDirect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!disableRadioEvent){
					// Changing rdSaveInfo here fires its own listener; the flag turns that nested
					// call into a no-op.
					disableRadioEvent = true;
					rdSaveInfo.setChecked(!isChecked);
					chkDontShow.setEnabled(isChecked);
					disableRadioEvent = false;
				}
			}
		});
		
		rdSaveInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!disableRadioEvent){
					disableRadioEvent = true;
					rdDirect.setChecked(!isChecked);
					chkDontShow.setEnabled(!isChecked);
					disableRadioEvent = false;
				}
			}
			
		});
		// Starts on the save-card option; when this changes the checked state, the listener also
		// unchecks rdDirect and disables the checkbox.
		rdSaveInfo.setChecked(true);
		
		btnContinue.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(rdDirect.isChecked()){
					// The preference is written only on the direct path; choosing to save a card
					// leaves it untouched.
					SystemPrefs.getInstance().setDontShowPayStep1(chkDontShow.isChecked());
					// Option 1 means direct payment; -1 makes returnResult leave the card id out.
					returnResult(1, -1);
				}else{
					Intent addCard = new Intent(PayAskRegisterActivity.this, AddCardActivity.class);
					startActivityForResult(addCard, REQID_ADD_CARD);
				}
			}
			
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == REQID_ADD_CARD && resultCode == RESULT_OK){
			// A result without the id reads as -1, which returnResult then omits.
			int cardId = data.getIntExtra(RESPONSE_CARD_ID, -1);
			returnResult(0, cardId);
		}
		
	}
	
	void returnResult(int selectedOption, int cardId){
		Intent result = new Intent();
		result.putExtra(RESPONSE_SELECTED_OPTION, selectedOption);
		// Only positive ids are attached, so -1 and 0 both leave RESPONSE_CARD_ID out of the
		// result.
		if(cardId > 0){
			result.putExtra(RESPONSE_CARD_ID, cardId);
		}
		// RESULT_OK on both paths; the caller tells them apart by RESPONSE_SELECTED_OPTION.
		setResult(RESULT_OK, result);
		finish();
	}
}
