/*
 * Lists the cards kept in a CardDataSource and lets the user add or delete them. onCreate opens
 * the data source and builds the list. After every change, showCards clears the list and refills
 * it from getAllCards. A change is either a row's remove button deleting a card or AddCardActivity
 * returning RESULT_OK. Each row carries its Card as item data, so a clicked position maps back to
 * that card's id.
 */
package com.lannedor.market.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lannedor.market.R;
import com.lannedor.market.activity.base.BasePaymentActivity;
import com.lannedor.market.data.CardDataSource;
import com.lannedor.market.model.Card;
import com.lannedor.market.util.ListViewController;
import com.lannedor.market.util.ListViewController.OnViewClickListener;

import java.util.List;

public class CardManageActivity extends BasePaymentActivity {

	public static final int REQID_ADD_CARD = 1001;
	
	ListView lstCards; 
	ImageButton btnAdd;
	
	ListViewController lctrlCards;
	CardDataSource cardDS;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cardDS = new CardDataSource(this);
		
		initLayout();
		
		// Marks REQID_ADD_CARD with the base class; onActivityResult below ignores a result unless
		// isReadyToGetActivityResult accepts its request code.
		setReadyToGetActivityResults(REQID_ADD_CARD);
	}
	
	
	void initLayout(){
		setContentView(R.layout.activity_card_manage);
		
		btnAdd = (ImageButton)findViewById(R.id.btnAdd);
		lstCards = (ListView)findViewById(R.id.lstCards); 
		
		// The three view ids pair by position with the three values passed for each row in
		// showCards: card number, card name, and the delete listener for btnRemove.
		lctrlCards = new ListViewController(
				lstCards,
				R.layout.item_card,
				new int[] {
					R.id.lblCardNumber,
					R.id.lblCardName,
					R.id.btnRemove
				});
		
		btnAdd.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent addCard = new Intent(CardManageActivity.this, AddCardActivity.class);
				startActivityForResult(addCard, REQID_ADD_CARD);
			}
			
		});
		
		showCards();
	}
	
	void showCards(){
		lctrlCards.clear();
		
		// Creates the data source on demand if it has not been set yet.
		if(cardDS == null){
			cardDS = new CardDataSource(this);
		}
		
		List<Card> cards = cardDS.getAllCards();
		// A null or empty result leaves the list cleared, so no rows are shown.
		if(cards != null && cards.size() > 0){
			for(Card card : cards){
				lctrlCards.addItem(
									new Object[]{card.number, card.name, onDeleteCardClicked},
									card);
			}
		}
	}

	/**
	 * One listener serves every row; the list is rebuilt from storage after each delete, so row
	 * positions keep matching the stored cards.
	 */
	OnViewClickListener onDeleteCardClicked = new OnViewClickListener() {
		
		@Override
		public void onViewClicked(int resourceId, int position) {
			Card card = (Card)lctrlCards.getItemData(position);
			cardDS.removeCardById(card.id);
			showCards();
		}
	};

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(isReadyToGetActivityResult(requestCode)){
			if(requestCode == REQID_ADD_CARD){
				// A cancelled add leaves the list unchanged.
				if(resultCode == RESULT_OK){
					showCards();
				}
			}
		}
		
		
	}
}
