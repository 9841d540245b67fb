package com.drarivio.wallpaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * Builds the app's alert dialogs. The caller shows the dialog it gets back, and the listener
 * hears which button was pressed.
 */
public class DrarivioDialog {

	public interface DrarivioDialogListener {
		void onPositiveButtonClick();
		void onNegativeButtonClick();
	}

	private Context context;

	public DrarivioDialog(Context context) {
		this.context = context;
	}

	/**
	 * The "no internet connection" dialog: retry is the positive button, cancel the negative one.
	 */
	public AlertDialog create(final DrarivioDialogListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Brak połączenia z internetem");
		builder.setMessage("Sprawdź połączenie i spróbuj ponownie.");
		return create(builder, listener, "Anuluj", "Spróbuj ponownie");
	}

	/**
	 * A dialog with the given message and button texts. A button whose text is empty is left out.
	 */
	public AlertDialog create(final DrarivioDialogListener listener, String message, String negative, String positive) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		return create(builder, listener, negative, positive);
	}

	private AlertDialog create(AlertDialog.Builder builder, final DrarivioDialogListener listener, String negative, String positive) {
		if (!TextUtils.isEmpty(positive)) {
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onPositiveButtonClick();
				}
			});
		}

		if (!TextUtils.isEmpty(negative)) {
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onNegativeButtonClick();
				}
			});
		}

		return builder.create();
	}
}
