/*
 * Robolectric test of the card management screen, checking that a card is added, listed, stored
 * and removed. The cards' database helper is static, so the test first clears it by reflection to
 * get a fresh database. A scripted run adds a card through the form. The list must then show the
 * plain number while the database row holds it encrypted, and the remove button must empty both
 * the list and the table.
 */
package com.lannedor.market.payment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.market.data.BaseDataSource;
import com.lannedor.market.data.CardDataSource;
import com.lannedor.market.util.TEA;
import com.lannedor.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CardManageActivityTest {

	@Test
	public void addsListsAndRemovesCardsWhoseNumbersAreStoredEncrypted() throws Exception {
		// the database helper is static: this test's own database is opened afresh
		Field helper = BaseDataSource.class.getDeclaredField("openHelper");
		// The field is fetched with getDeclaredField, so it has to be made accessible before it
		// can be written.
		helper.setAccessible(true);
		// The field is static, so the target object is null; setting it to null forces the next
		// data source to open the database again.
		helper.set(null, null);
		Activity screen = Host.open(new Intent(RuntimeEnvironment.getApplication(), CardManageActivity.class));
		Host.play(screen, "btnAdd;edtCardName=Salary;edtCardNumber=6037991234567890;edtCvv2=123;edtExpireMonth=08;edtExpireYear=95;btnSave");
		ListView list = screen.findViewById(R.id.lstCards);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Salary", ((TextView) row.findViewById(R.id.lblCardName)).getText().toString());
		// The list shows the number as typed, even though the stored column checked below holds it
		// encrypted.
		assertEquals("6037991234567890", ((TextView) row.findViewById(R.id.lblCardNumber)).getText().toString());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("cando.db").getPath(), null, 0);
		try (Cursor stored = db.rawQuery("SELECT Number, Cvv2 FROM Cards", null)) {
			stored.moveToFirst();
			// Only Number is stored through TEA with the CARD_ENCRYPTION_KEY string, while Cvv2 is
			// expected exactly as it was typed.
			assertEquals(TEA.doEncrypt("CARD_ENCRYPTION_KEY", "6037991234567890"), stored.getString(0));
			assertEquals("123", stored.getString(1));
		}
		row.findViewById(R.id.btnRemove).performClick();
		assertEquals(0, list.getAdapter().getCount());
		// A new data source reads the table directly, so this confirms that removal reached the
		// database and not just the adapter.
		assertEquals(0, new CardDataSource(screen).getCardCount());
	}
}
