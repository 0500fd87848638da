/*
 * Runs the checker's analysis on the first layout pass only; setting the analyzed flag first makes
 * later passes return early.
 */
package com.lannedor.push.text;

class LayoutDoneListener implements MyLinearLayoutListener {

	final PersianChecker checker;

	LayoutDoneListener(PersianChecker checker) {
		this.checker = checker;
	}

	@Override
	public void OnLayoutDone() {
		if (checker.analyzed)
			return;

		checker.analyzed = true;

		checker.analyze();
	}
}
