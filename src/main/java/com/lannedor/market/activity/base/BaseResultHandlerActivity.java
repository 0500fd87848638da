package com.lannedor.market.activity.base;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gates activity results by request code. A subclass marks a code ready once it can act on its
 * result; a result that arrives for a code that is not ready is held and handed to
 * onActivityResult again when the code becomes ready.
 */
public class BaseResultHandlerActivity extends BaseNotificationActivity {
	static final String STATE_READY_REQUEST_CODES = "ready-request-codes";

	Set<Integer> readyRequestCodes = new HashSet<Integer>();
	/**
	 * Codes that were ready in the instance this one was recreated from. A result for them may
	 * still come, so the subclass need not start their request again.
	 */
	List<Integer> restoredRequestCodes = new ArrayList<Integer>();
	List<HeldResult> heldResults = new ArrayList<HeldResult>();

	static class HeldResult {
		int requestCode;
		int resultCode;
		Intent data;

		HeldResult(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null && savedInstanceState.getIntegerArrayList(STATE_READY_REQUEST_CODES) != null) {
			restoredRequestCodes.addAll(savedInstanceState.getIntegerArrayList(STATE_READY_REQUEST_CODES));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		ArrayList<Integer> codes = new ArrayList<Integer>(readyRequestCodes);
		codes.addAll(restoredRequestCodes);
		outState.putIntegerArrayList(STATE_READY_REQUEST_CODES, codes);
	}

	/**
	 * Marks the request code ready and delivers the results held for it.
	 * @return the number of results delivered, plus one when the code was ready before this
	 * activity was recreated (so 0 means nothing is pending for it)
	 */
	public int setReadyToGetActivityResults(int requestCode) {
		readyRequestCodes.add(requestCode);
		int count = restoredRequestCodes.remove(Integer.valueOf(requestCode)) ? 1 : 0;

		List<HeldResult> results = new ArrayList<HeldResult>();
		for (HeldResult held : heldResults) {
			if (held.requestCode == requestCode) {
				results.add(held);
			}
		}
		heldResults.removeAll(results);

		for (HeldResult held : results) {
			onActivityResult(held.requestCode, held.resultCode, held.data);
			count++;
		}
		return count;
	}

	/**
	 * From now on results for the request code are held until it is ready again.
	 */
	public void setWaitToGetActivityResults(int requestCode) {
		readyRequestCodes.remove(requestCode);
	}

	public boolean isReadyToGetActivityResult(int requestCode) {
		return readyRequestCodes.contains(requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (!isReadyToGetActivityResult(requestCode)) {
			heldResults.add(new HeldResult(requestCode, resultCode, data));
		}
	}
}
