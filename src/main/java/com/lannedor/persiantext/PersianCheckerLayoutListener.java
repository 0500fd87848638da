/*
 * Sends MyLinearLayout's layout callback to PersianChecker.analyze() at most once, using the
 * checker's analyzed flag, because layout passes can repeat.
 */
package com.lannedor.persiantext;

class PersianCheckerLayoutListener implements MyLinearLayout.MyLinearLayoutListener {
    final PersianChecker checker;

    PersianCheckerLayoutListener(PersianChecker persianChecker) {
        this.checker = persianChecker;
    }

    @Override
    public void OnLayoutDone() {
        if (!this.checker.analyzed) {
            this.checker.analyzed = true;
            this.checker.analyze();
        }
    }
}
