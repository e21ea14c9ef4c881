package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog under its obfuscated name {@code c}: the
 * framework's AlertDialog. Its builder {@code c.a} collects what it is given and hands it on to
 * the dialog; the one-argument button setters label their buttons OK and Cancel.
 */
public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancel;

        public a(Context context) {
            this.context = context;
        }

        /** Takes no argument, so it sets nothing. */
        public a a() {
            return this;
        }

        /** setView */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** setMessage */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** setPositiveButton, labelled OK */
        public a a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        /** setNegativeButton, labelled Cancel */
        public a b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        /** setOnCancelListener */
        public a a(DialogInterface.OnCancelListener listener) {
            cancel = listener;
            return this;
        }

        /** create */
        public c b() {
            c dialog = new c(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            }
            dialog.setOnCancelListener(cancel);
            return dialog;
        }
    }
}
