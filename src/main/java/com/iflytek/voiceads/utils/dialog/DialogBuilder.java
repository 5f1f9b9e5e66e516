/*
 * Builds a dialog from the iflyad_diag_layout layout and fills in its title and two buttons, found
 * by resource name. create returns the same dialog without showing it.
 */
package com.iflytek.voiceads.utils.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.iflytek.voiceads.utils.ResourceUtil;

public class DialogBuilder {
	private final Dialog dialog;

	public DialogBuilder(Activity activity) {
		dialog = new Dialog(activity);
		// The setters need this layout to provide the title, cancel and confirm ids.
		dialog.setContentView(ResourceUtil.getIdentifier(activity, "layout", "iflyad_diag_layout"));
	}

	public DialogBuilder setTitle(String text) {
		((TextView) find("iflyad_diag_title")).setText(text);
		return this;
	}

	public DialogBuilder setCancelButton(String text, DialogInterface.OnClickListener listener) {
		return setButton("iflyad_diag_cancel", text, listener, DialogInterface.BUTTON_NEGATIVE);
	}

	public DialogBuilder setConfirmButton(String text, DialogInterface.OnClickListener listener) {
		return setButton("iflyad_diag_confirm", text, listener, DialogInterface.BUTTON_POSITIVE);
	}

	public Dialog create() {
		return dialog;
	}

	private View find(String id) {
		return dialog.findViewById(ResourceUtil.getIdentifier(dialog.getContext(), "id", id));
	}

	private DialogBuilder setButton(String id, String text,
			final DialogInterface.OnClickListener listener, final int which) {
		Button button = (Button) find(id);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(dialog, which);
				dialog.dismiss();
			}
		});
		return this;
	}
}
