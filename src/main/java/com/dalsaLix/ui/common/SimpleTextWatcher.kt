/*
 * Lets subclasses implement only afterTextChanged by giving the other two TextWatcher callbacks
 * empty bodies.
 */
package com.dalsaLix.ui.common

import android.text.TextWatcher

abstract class SimpleTextWatcher : TextWatcher {

  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
