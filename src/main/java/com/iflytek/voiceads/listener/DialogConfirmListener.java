package com.iflytek.voiceads.listener;

/**
 * A caller implements these two callbacks to learn whether a download was confirmed or cancelled.
 */
public interface DialogConfirmListener {
	void onConfirm();

	void onCancel();
}
