/*
 * Builds an OK/Cancel dialog with two prefilled single-line text fields side by side and a message
 * between them. Subclasses implement onConfirm. On OK, onClick passes it both texts and dismisses
 * only when it returns true; Cancel goes through dismissDialog. The dialog must be opened with
 * this builder's show, since only show rewires OK to keep the dialog open when onConfirm returns
 * false.
 */
package wan.util.showtime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class TwoInputDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
  private EditText firstInput;
  private EditText secondInput;
  private TextView message;

  public TwoInputDialog(Context c, int titleStrId, int messageStrId, 
          String inputText1, String inputText2) {
    super(c);
    setTitle(titleStrId);
    firstInput = new EditText(c);
    firstInput.setInputType(InputType.TYPE_CLASS_TEXT);
    firstInput.setSingleLine();
    firstInput.setText(inputText1);

    message = new TextView(c);
    message.setText(messageStrId);

    secondInput = new EditText(c);
    secondInput.setInputType(InputType.TYPE_CLASS_TEXT);
    secondInput.setSingleLine();
    secondInput.setText(inputText2);

    LinearLayout box = new LinearLayout(c);
    box.setOrientation(LinearLayout.HORIZONTAL);
    box.addView(firstInput);
    box.addView(message);
    box.addView(secondInput);

    setView(box);
    setPositiveButton(android.R.string.ok, this);
    setNegativeButton(android.R.string.cancel, this);
  }

  /**
   * Shows the dialog with OK rewired to onClick, since the builder's buttons would dismiss it
   * whatever onConfirm returns.
   */
  @Override
  public AlertDialog show() {
    final AlertDialog dialog = super.show();
    // getButton only returns the button once the dialog is shown, so the rewiring has to follow
    // super.show().
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TwoInputDialog.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
      }
    });
    return dialog;
  }

  /**
   * Called for every button other than OK; subclasses can override it to change what closing does.
   */
  public void dismissDialog(DialogInterface dialog) {
    dialog.dismiss();
  }

  public abstract boolean onConfirm(String text1, String text2);

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // A false result from onConfirm leaves the dialog open so the inputs can be corrected.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      if (onConfirm(firstInput.getText().toString(), secondInput.getText().toString())) {
        dialog.dismiss();
      }
    } else {
      dismissDialog(dialog);
    }
  }
}
