/*
 * Shows the credit types that can be bought and hands the chosen one to PaymentActivity. If User
 * has no account, account creation starts first under REQID_REGISTER, and setup runs only after it
 * returns RESULT_OK. Setup fetches the types through a DataLoader from DataLoaderManager, whose
 * loadAction calls InappServiceProxy. The loader id is kept in saved instance state so a recreated
 * activity asks for the same loader. A buy result with result-code 3 is passed up as RESULT_OK,
 * and any buy result finishes the activity.
 */
package com.lannedor.market.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lannedor.cando.common.task.Task;
import com.lannedor.market.CandoApplication;
import com.lannedor.market.R;
import com.lannedor.market.activity.base.BasePaymentActivity;
import com.lannedor.market.communication.InappServiceProxy;
import com.lannedor.market.model.CreditModel;
import com.lannedor.market.provider.DataLoader;
import com.lannedor.market.provider.DataLoader.DataLoadAction;
import com.lannedor.market.provider.DataLoader.OnDataLoadedListener;
import com.lannedor.market.provider.DataLoaderManager;
import com.lannedor.market.user.User;
import com.lannedor.market.util.ConvertUtil;
import com.lannedor.market.util.ListViewController;
import com.lannedor.market.util.MessageToast;

import java.util.List;

public class PayBuyChargeActivity extends BasePaymentActivity {
	
	/**
	 * Request codes for PaymentActivity and for account registration; onActivityResult routes
	 * results by them.
	 */
	static final int REQID_BUY = 1000;
	static final int REQID_REGISTER = 1001;
	
	ListView lstCharges;
	View loading;
	
	ListViewController lctrlCharges;
	
	InappServiceProxy proxy;
	DataLoader loaderCredits;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setReadyToGetActivityResults(REQID_BUY);
		
		if(User.hasAccount()){
			setupActivity(savedInstanceState);
		}else{
			// Without an account no layout is built here; setupActivity runs from onActivityResult
			// once registration returns RESULT_OK.
			if(setReadyToGetActivityResults(REQID_REGISTER) == 0){
				User.addAccount(this, REQID_REGISTER);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The loader is destroyed only when the activity is really finishing, not on an ordinary
		// pause, so a recreated instance can fetch it again by the saved id.
		if(isFinishing() && loaderCredits != null){
			DataLoaderManager.Instance.destroyLoader(loaderCredits.id);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// No id is saved if setup never ran, for example while registration is still open.
		if(loaderCredits != null){
			outState.putInt("loaderCreditsId", loaderCredits.id);
		}
	}

	void setupActivity(Bundle savedInstanceState){
		// Stays -1 on a fresh start; a saved state that lacks the key yields 0 from getInt.
		int loaderCreditsId = -1;
		if(savedInstanceState != null){
			loaderCreditsId = savedInstanceState.getInt("loaderCreditsId");
		}
		
		loaderCredits = DataLoaderManager.Instance.getLoader(loadAction, loaderCreditsId);
		
		initLayout();
		
		// The spinner stays visible until onCreditsLoaded receives data.
		loading.setVisibility(View.VISIBLE);
		loaderCredits.load(onCreditsLoaded, false);
	}
	
	
	void initLayout(){
		setContentView(R.layout.activity_pay_buy_charge);
		
		lstCharges = (ListView)findViewById(R.id.lstCharges);
		lstCharges.setOnItemClickListener(onCreditClicked);
		
		// Each row binds a single value, the credit's displayName, to lblTitle.
		lctrlCharges = new ListViewController(lstCharges, R.layout.row_pay_buy_charge,
												R.layout.list_item_pay_buy_charge,
												new int[]{R.id.lblTitle});
	
		
		loading = findViewById(R.id.loading);
	}

	/**
	 * The proxy is created once and reused. Any ResultCode other than 4 yields null, which
	 * onCreditsLoaded treats as failure.
	 */
	DataLoadAction loadAction = new DataLoadAction(){

		@Override
		public List loadData() {
			if(proxy == null){
				proxy = InappServiceProxy.newInstance();
			}
			
			Bundle dataBundle = proxy.getChargeCreditTypes();
			
			// result code 4 carries the list of credit types
			switch(dataBundle.getInt("ResultCode")){
			case 4:
				List<CreditModel> credits = ConvertUtil.getArraySerializable(dataBundle, "CreditTypes");
				return credits;
			}
			return null;
		}
		
	};
	
	OnDataLoadedListener onCreditsLoaded = new OnDataLoadedListener(){
		public void onFinish(Object... args){
			// Reads the result from the loader's dataUnit rather than from args; null data closes
			// the screen with no message.
			if(loaderCredits.dataUnit.data != null){
				loading.setVisibility(View.GONE);
				showCredits((List)loaderCredits.dataUnit.data);
			}else{
				finish();
			}
			
		}
	};

	void showCredits(List credits){
		lctrlCharges.clear();
		
		// Unchecked cast; the list is the one loadAction built from the CreditTypes extra.
		for(CreditModel credit : (List<CreditModel>)credits){
			lctrlCharges.addItem(new Object[]{credit.displayName}, credit);
		}
	}
	
	AdapterView.OnItemClickListener onCreditClicked = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CreditModel credit = (CreditModel)lctrlCharges.getItemData(position);
			// A row with null item data starts nothing.
			if(credit != null){
				Intent payIntent = new Intent(PayBuyChargeActivity.this, PaymentActivity.class);
				// PaymentActivity gets this app's id and the credit's code as the item to buy.
				payIntent.putExtra("app-id", CandoApplication.APPID);
				payIntent.putExtra("item-id", credit.code);
				
				startActivityForResult(payIntent, REQID_BUY);
			}
		} 
		
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(isReadyToGetActivityResult(requestCode)){
			if(requestCode == REQID_BUY){
				// Only result-code 3 on RESULT_OK sets RESULT_OK for the caller; either way the
				// activity closes.
				if(resultCode == RESULT_OK && 
						data.getIntExtra("result-code", 0) == 3){
					setResult(RESULT_OK);
				}
				finish();
			}else if(requestCode == REQID_REGISTER){
				if(resultCode == RESULT_OK){
					// Registration succeeded, so the loader and layout are set up now without
					// saved state.
					setupActivity(null);
				}else{
					finish();
				}
			}
		}
	}


	/**
	 * Fetches the same credit types as loadAction, inside a Task. ResultCode 4 shows the list, 1
	 * and 2 toast a communication error, 3 a service error and any other code an unknown error.
	 * Every code other than 4 finishes the activity.
	 */
	class LoadChargeTypesTask extends Task {

		Bundle result;
		
		@Override
		public void onStart() {
			loading.setVisibility(View.VISIBLE);
		}

		
		@Override
		public void onExecute() {
			if(proxy == null){
				proxy = InappServiceProxy.newInstance();
			}
			
			result = proxy.getChargeCreditTypes();
		}

		@Override
 		public void onFinish() {
			switch(result.getInt("ResultCode")){
			case 4:
				List<CreditModel> credits = ConvertUtil.getArraySerializable(result, "CreditTypes");
				PayBuyChargeActivity.this.showCredits(credits);
				loading.setVisibility(View.GONE);
				break;
				
			case 1:
			case 2:
				MessageToast.makeText(PayBuyChargeActivity.this, PayBuyChargeActivity.this.getString(R.string.msg_communication_error_choose_credit)).show(0);
				PayBuyChargeActivity.this.finish();
				break;
			case 3:
				MessageToast.makeText(PayBuyChargeActivity.this, PayBuyChargeActivity.this.getString(R.string.msg_service_internal_error_choose_credit)).show(0);
				PayBuyChargeActivity.this.finish();
				break;
			default:
				MessageToast.makeText(PayBuyChargeActivity.this, PayBuyChargeActivity.this.getString(R.string.msg_unknown_error_choose_credit)).show(0);
				PayBuyChargeActivity.this.finish();
			}
	    }	 		
	}
}
