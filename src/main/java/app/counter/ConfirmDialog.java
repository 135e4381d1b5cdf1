/*
 * Connects the shared confirm dialog to a listener: the positive button reports onDialogAction,
 * and the negative button or cancelling reports onDialogClosed, each passing this dialog.
 */
package app.counter;

import com.google.android.gms.ads.AdView;

import base.ActionDialog;

/** The counter's confirm dialog; the cancel button is left out when its text is null. */
public class ConfirmDialog extends ActionDialog {
    public interface ConfirmDialogListener {
        void onDialogClosed(ConfirmDialog dialog);

        void onDialogAction(ConfirmDialog dialog);
    }

    private final ConfirmDialogListener listener;

    /**
     * Takes the negative text before the positive one, and swaps them into the order the base
     * constructor expects.
     */
    public ConfirmDialog(int layout, String title, String message, String action, AdView adView,
                         ConfirmDialogListener listener, String negativeText, String positiveText) {
        super(layout, title, message, action, adView, positiveText, negativeText);
        this.listener = listener;
    }

    @Override
    protected void onConfirmed() {
        listener.onDialogAction(this);
    }

    @Override
    protected void onClosed() {
        listener.onDialogClosed(this);
    }
}
