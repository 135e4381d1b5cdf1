/*
 * Builds an AlertDialog around a caller-given layout, filling its title and message views and
 * hosting an ad view when one is given. Subclasses turn the outcome into their own listener calls
 * through onConfirmed and onClosed, and getAction hands back the action string so a listener can
 * tell which request the dialog was for.
 */
package base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.AdView;
import com.ralvevia.prayercounter.R;

/**
 * A dialog that asks to confirm one action: the given layout with a title, a message and an
 * optional ad view. The positive button confirms; the negative button, shown only when it has a
 * text, and cancelling close it.
 */
public abstract class ActionDialog extends DialogFragment {
    private final int layout;
    private final String title;
    private final String message;
    private final String action;
    private final AdView adView;
    private final String positiveText;
    private final String negativeText;

    protected ActionDialog(int layout, String title, String message, String action, AdView adView,
                           String positiveText, String negativeText) {
        this.layout = layout;
        this.title = title;
        this.message = message;
        this.action = action;
        this.adView = adView;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
    }

    public String getAction() {
        return action;
    }

    protected abstract void onConfirmed();

    protected abstract void onClosed();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the AlertDialog hosts it through setView. The layout
        // must contain dialog_title and dialog_message, and also dialog_ad_container when an ad
        // view is passed.
        View view = LayoutInflater.from(requireContext()).inflate(layout, null);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) view.findViewById(R.id.dialog_message)).setText(message);
        if (adView != null) {
            // A view can have only one parent, so an ad view used by an earlier dialog is detached
            // before it is added here.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            ((FrameLayout) view.findViewById(R.id.dialog_ad_container)).addView(adView);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(positiveText, (dialog, which) -> onConfirmed());
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, (dialog, which) -> onClosed());
        }
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or a touch outside ends here, so the subclass hears onClosed just as it
        // does for the negative button.
        onClosed();
    }
}
