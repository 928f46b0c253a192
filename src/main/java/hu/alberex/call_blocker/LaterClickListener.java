/*
 * Button handler for declining the optional-update dialog. It only dismisses the dialog and leaves
 * the checker untouched.
 */
package hu.alberex.call_blocker;

import android.content.DialogInterface;

class LaterClickListener implements DialogInterface.OnClickListener {

  final UpdateChecker checker;

  LaterClickListener(UpdateChecker updateChecker) {
    checker = updateChecker;
  }

  @Override
  public void onClick(DialogInterface dialog, int id) {
    dialog.cancel();
  }
}
