/*
 * Stores, lists, counts, fetches and deletes saved cards in the Cards table, passing each card
 * number through TEA.doEncrypt on write and TEA.doDecrypt on read, both with the signature field.
 * Every public method that takes no database opens the shared one, runs one statement and closes
 * it again. On the version 1 to 2 upgrade it reads the rows with their numbers as stored, rebuilds
 * the table and writes them back through the add that takes a database, which applies
 * TEA.doEncrypt to each number.
 */
package com.lannedor.market.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannedor.market.model.Card;
import com.lannedor.market.util.TEA;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CardDataSource extends BaseDataSource {

	public static final String TABLE_NAME = "Cards";
	public static final String COLUMN_ID = "Id";
	public static final String COLUMN_NAME = "Name";
	public static final String COLUMN_NUMBER = "Number";
	public static final String COLUMN_CVV2 = "Cvv2";
	public static final String COLUMN_EXP_YEAR = "ExpYear";
	public static final String COLUMN_EXP_MONTH = "ExpMonth";
	public static final String COLUMN_EMAIL = "Email";
	
	/**
	 * makeCard and makePlainCard read columns by position, so this order must match their indexes
	 * 0 to 6.
	 */
	public static final String[] allColumns = { COLUMN_ID, COLUMN_NAME,
		COLUMN_NUMBER, COLUMN_CVV2, COLUMN_EXP_YEAR, COLUMN_EXP_MONTH,
		COLUMN_EMAIL
	};
	
	private String signature = "CARD_ENCRYPTION_KEY";

	public CardDataSource(Context context) {
		super(context);
	}

	/**
	 * Inserts through the database passed in, without opening or closing it, so the upgrade can
	 * use the helper's database while it is open. Id is not set, so SQLite assigns a new one; the
	 * result is the new row id, or -1 if the insert fails.
	 */
	public long add(Card card, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, card.name);
		values.put(COLUMN_NUMBER, TEA.doEncrypt(signature, card.number));
		values.put(COLUMN_CVV2, card.cvv2);
		values.put(COLUMN_EXP_YEAR, card.expireYear);
		values.put(COLUMN_EXP_MONTH, card.expireMonth);
		values.put(COLUMN_EMAIL, card.email);

		long l = db.insert(TABLE_NAME, null, values);
		return l;
	}

	/**
	 * Builds the same row as the other add but opens and closes the shared database around the
	 * insert.
	 */
	public long add(Card card) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, card.name);
		values.put(COLUMN_NUMBER, TEA.doEncrypt(signature, card.number));
		values.put(COLUMN_CVV2, card.cvv2);
		values.put(COLUMN_EXP_YEAR, card.expireYear);
		values.put(COLUMN_EXP_MONTH, card.expireMonth);
		values.put(COLUMN_EMAIL, card.email);

		open();
		long l = database.insert(TABLE_NAME, null, values);
		close();

		return l;
	}

	/**
	 * Each row goes through makeCard, so numbers come back through TEA.doDecrypt; an empty table
	 * gives an empty list.
	 */
	public List getAllCards() {
		List list = new ArrayList<Card>();

		open();

		Cursor cursor = database.query(TABLE_NAME, allColumns, null, null, null,
				null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				list.add(makeCard(cursor));
			}
			cursor.close();
		}

		close();

		return list;
	}

	public int getCardCount() {
		int count = 0;

		open();

		// COUNT always yields one row, so an empty table gives 0 rather than no row.
		Cursor cursor = database.rawQuery("SELECT COUNT(" + COLUMN_ID + ") FROM "
				+ TABLE_NAME, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				count = cursor.getInt(0);
			cursor.close();
		}

		close();
		
		return count;
	}

	public Card getCardById(int id) {
		Card card = null;

		open();

		// The id is bound as a string argument; with no matching row, card stays null and null is
		// returned.
		Cursor cursor = database.query(TABLE_NAME, allColumns, COLUMN_ID + "=?",
				new String[] { "" + id }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				card = makeCard(cursor);
			cursor.close();
		}

		close();
		
		return card;
	}

	public void removeCardById(int id) {

		open();

		// Deleting an id that is not in the table changes no rows.
		database.delete(TABLE_NAME, COLUMN_ID + "=?", new String[] { "" + id });

		close();
	}

	Card makeCard(Cursor cursor) {
		Card card = new Card();
		card.id = cursor.getInt(0);
		card.name = cursor.getString(1);
		// Only the number goes through TEA.doDecrypt; every other column is read as stored.
		card.number = TEA.doDecrypt(signature, cursor.getString(2));
		card.cvv2 = cursor.getString(3);
		card.expireYear = cursor.getString(4);
		card.expireMonth = cursor.getString(5);
		card.email = cursor.getString(6);

		return card;
	}

	// reads a row without decrypting the number, used by the db upgrade
	Card makePlainCard(Cursor cursor) {
		Card card = new Card();
		card.id = cursor.getInt(0);
		card.name = cursor.getString(1);
		card.number = cursor.getString(2);
		card.cvv2 = cursor.getString(3);
		card.expireYear = cursor.getString(4);
		card.expireMonth = cursor.getString(5);
		card.email = cursor.getString(6);

		return card;
	}

	// reads all rows without decrypting, used by the db upgrade
	public List getAllPlainCards(SQLiteDatabase db) {
		List list = new ArrayList<Card>();

		Cursor cursor = db.query(TABLE_NAME, allColumns, null, null, null,
				null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				list.add(makePlainCard(cursor));
			}
			cursor.close();
		}

		return list;
	}

	@Override
	public void onUpgradeDataSource(SQLiteDatabase db, int oldVersion, int newVersion) {
		// make a copy of existing cards and re-add to new table
		List cards = getAllPlainCards(db);
		// The rows were copied into memory first because dropping the table discards them.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		// Recreates the table with the same CREATE statement a fresh install runs.
		openHelper.onCreate(db);
		// Each card is written back through add(card, db), which applies TEA.doEncrypt to the
		// number read as stored; ids are not copied, so the rows get new ids.
		for (Iterator iter = cards.iterator(); iter.hasNext();)
			add((Card)iter.next(), db);
	}
}
