/*
 * Button handler for accepting the optional-update dialog. It dismisses the dialog and has the
 * UpdateChecker open the store listing, which finishes the activity that showed it.
 */
package hu.alberex.call_blocker;

import android.content.DialogInterface;

class UpdateClickListener implements DialogInterface.OnClickListener {

  final UpdateChecker checker;

  UpdateClickListener(UpdateChecker updateChecker) {
    checker = updateChecker;
  }

  @Override
  public void onClick(DialogInterface dialog, int id) {
    dialog.cancel();
    checker.openMarket();
  }
}
