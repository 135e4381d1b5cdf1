/*
 * Binds the shared confirm dialog to the backup screen's listener. The positive button calls
 * onDialogConfirmed, and the negative button or cancelling calls onDialogCancelled, each passing
 * this dialog so the listener can read its action.
 */
package com.ralvevia.prayercounter.ui.main;

import com.google.android.gms.ads.AdView;

import base.ActionDialog;

/** The backup screen's confirm dialog. */
public class BackupRestoreDialog extends ActionDialog {
    public interface DialogListener {
        void onDialogCancelled(BackupRestoreDialog dialog);

        void onDialogConfirmed(BackupRestoreDialog dialog);
    }

    private final DialogListener listener;

    /**
     * The texts are passed in the base constructor's own order, positive first.
     */
    public BackupRestoreDialog(int layout, String title, String message, String action, AdView adView,
                               DialogListener listener, String positiveText, String negativeText) {
        super(layout, title, message, action, adView, positiveText, negativeText);
        this.listener = listener;
    }

    @Override
    protected void onConfirmed() {
        listener.onDialogConfirmed(this);
    }

    @Override
    protected void onClosed() {
        listener.onDialogCancelled(this);
    }
}
