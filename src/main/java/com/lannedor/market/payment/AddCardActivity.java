/*
 * Collects a bank card's fields from the pay_add_card form and, on Save, stores them as a new
 * Card, then finishes with the stored id as the result. Nothing is checked before saving: every
 * field is trimmed text, and an empty field is saved as an empty string.
 */
package com.lannedor.market.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lannedor.market.R;
import com.lannedor.market.activity.base.BasePaymentActivity;
import com.lannedor.market.data.CardDataSource;
import com.lannedor.market.model.Card;

/**
 * Form for a bank card (name, number, CVV2, expiry month/year, e-mail). The card is saved in
 * CardDataSource and its new id is returned as "CardId" with RESULT_OK.
 */
public class AddCardActivity extends BasePaymentActivity {

	/**
	 * Result extra key; the id is put as an int, so the caller reads it with getIntExtra.
	 */
	public static final String RESPONSE_CARD_ID = "CardId";

	EditText edtName;
	EditText edtNumber;
	EditText edtCvv2;
	EditText edtMonth;
	EditText edtYear;
	EditText edtEmail;
	Button btnSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initLayout();
	}

	void initLayout(){
		setContentView(R.layout.pay_add_card);

		edtName = (EditText)findViewById(R.id.edtCardName);
		edtNumber = (EditText)findViewById(R.id.edtCardNumber);
		edtCvv2 = (EditText)findViewById(R.id.edtCvv2);
		edtMonth = (EditText)findViewById(R.id.edtExpireMonth);
		edtYear = (EditText)findViewById(R.id.edtExpireYear);
		edtEmail = (EditText)findViewById(R.id.edtEmail);
		btnSave = (Button)findViewById(R.id.btnSave);

		btnSave.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Card card = new Card();
				card.name = edtName.getText().toString().trim();
				card.number = edtNumber.getText().toString().trim();
				card.cvv2 = edtCvv2.getText().toString().trim();
				card.expireMonth = edtMonth.getText().toString().trim();
				card.expireYear = edtYear.getText().toString().trim();
				card.email = edtEmail.getText().toString().trim();

				// The data source returns the new row's id as a long; it is narrowed to int for
				// the result below.
				long cardId = new CardDataSource(AddCardActivity.this).add(card);

				Intent result = new Intent();
				result.putExtra(RESPONSE_CARD_ID, (int)cardId);
				setResult(RESULT_OK, result);
				// setResult comes before finish so the caller receives RESULT_OK together with the
				// id.
				finish();
			}

		});
	}
}
