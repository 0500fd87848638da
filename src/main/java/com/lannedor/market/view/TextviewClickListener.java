/*
 * Click listener that checks its radio button, so a click on the linked view selects it.
 */
package com.lannedor.market.view;

import android.view.View;

class TextviewClickListener implements View.OnClickListener {

  final RadioButtonEx radioButton;

  TextviewClickListener(RadioButtonEx radioButton) {
    this.radioButton = radioButton;
  }

  @Override
  public void onClick(View v) {
    radioButton.setChecked(true);
  }
}
