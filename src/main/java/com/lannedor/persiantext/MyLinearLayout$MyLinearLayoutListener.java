package com.lannedor.persiantext;

public interface MyLinearLayout$MyLinearLayoutListener {
    /**
     * Called after each layout pass of MyLinearLayout, possibly many times.
     */
    void OnLayoutDone();
}
