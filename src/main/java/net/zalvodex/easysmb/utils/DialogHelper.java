/*
 * Shows a blocking warning dialog (yellow header, warning icon) whose body is the given message in
 * an inflated text layout, and also writes that message to the log at info level.
 */
package net.zalvodex.easysmb.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;

import net.zalvodex.easysmb.R;

public class DialogHelper {
    public static void showTextDialog(Context context, String errorMsg) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view is not attached to a hierarchy here; it is
        // handed to the dialog builder below as its custom content.
        View rootView = inflater.inflate(R.layout.dlg_simple_text, null);
        ((TextView) rootView.findViewById(R.id.text)).setText(errorMsg);

        Log.i("SmbScanShares", "DialogHelper error: " + errorMsg);

        // With setCancelable(false) and autoDismiss(false), neither the back key, an outside touch
        // nor a button press closes the dialog on its own, so the onPositive callback is the only
        // path that closes it.
        new MaterialStyledDialog.Builder(context)
                .setHeaderColor(R.color.yellow_warning)
                .setIcon(R.drawable.warning_white_100)
                .setCustomView(rootView, 20, 20, 20, 20)
                .setPositiveText(R.string.ok)
                .setCancelable(false)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Needed because autoDismiss is off; without this call the OK button would
                        // leave the dialog open forever.
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
