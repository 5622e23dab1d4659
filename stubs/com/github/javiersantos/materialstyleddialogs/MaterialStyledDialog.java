/*
 * Stand-in for a styled dialog builder that no package registry serves: a dialog with a coloured
 * header holding an icon, then an optional title and description, a custom view with padding and
 * up to three buttons. Written from the app's calls, with only the members it uses; the dialog
 * itself is a real MaterialDialog, which the button callbacks receive.
 */
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

/**
 * Builder only stores each setting, and show() assembles the views in one pass, then hands them to
 * a light-themed MaterialDialog as its custom view without a scroll wrapper. The header is 112 dp
 * tall; if no header colour is set, its colour stays 0, which is transparent. A button appears
 * only when its text id is non-zero, and a callback is attached only when it is non-null. dp()
 * rounds to the nearest pixel: at density 1.5, the 64 dp icon gives 64 × 1.5 + 0.5 = 96.5, so 96
 * px. The returned wrapper holds the shown dialog only so that dismiss() can close it.
 */
public class MaterialStyledDialog {
    private final MaterialDialog dialog;

    private MaterialStyledDialog(MaterialDialog dialog) {
        this.dialog = dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        private int headerColor;
        private Integer icon;
        private CharSequence title;
        private CharSequence description;
        private View customView;
        private int[] padding = new int[4];
        private int positiveText, negativeText, neutralText;
        private MaterialDialog.SingleButtonCallback onPositive, onNegative, onNeutral;
        private boolean iconAnimation = true, divider = false, cancelable = true, autoDismiss = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setHeaderColor(int colorRes) {
            headerColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder setHeaderColorInt(int color) {
            headerColor = color;
            return this;
        }

        public Builder setIcon(Integer iconRes) {
            icon = iconRes;
            return this;
        }

        public Builder setDescription(int descriptionRes) {
            description = context.getString(descriptionRes);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        // Padding in dp
        public Builder setCustomView(View view, int left, int top, int right, int bottom) {
            customView = view;
            padding = new int[]{left, top, right, bottom};
            return this;
        }

        public Builder setPositiveText(int textRes) {
            positiveText = textRes;
            return this;
        }

        public Builder setNegativeText(int textRes) {
            negativeText = textRes;
            return this;
        }

        public Builder setNeutralText(int textRes) {
            neutralText = textRes;
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder onNegative(MaterialDialog.SingleButtonCallback callback) {
            onNegative = callback;
            return this;
        }

        public Builder onNeutral(MaterialDialog.SingleButtonCallback callback) {
            onNeutral = callback;
            return this;
        }

        // Icon grows in when the dialog opens
        public Builder withIconAnimation(Boolean animate) {
            iconAnimation = animate;
            return this;
        }

        // Line between the header and the body
        public Builder withDivider(Boolean withDivider) {
            divider = withDivider;
            return this;
        }

        public Builder setCancelable(Boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        // Whether a button press closes the dialog by itself
        public Builder autoDismiss(Boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public MaterialStyledDialog show() {
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            FrameLayout header = new FrameLayout(context);
            header.setBackgroundColor(headerColor);
            if (icon != null) {
                ImageView iconView = new ImageView(context);
                iconView.setImageResource(icon);
                header.addView(iconView, new FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER));
                if (iconAnimation) {
                    iconView.setScaleX(0f);
                    iconView.setScaleY(0f);
                    iconView.animate().scaleX(1f).scaleY(1f).setDuration(400).setStartDelay(200);
                }
            }
            root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(112)));
            if (divider) {
                View line = new View(context);
                line.setBackgroundColor(Color.LTGRAY);
                root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
            }
            if (title != null) {
                TextView titleView = text(title);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                root.addView(titleView);
            }
            if (description != null) {
                root.addView(text(description));
            }
            if (customView != null) {
                FrameLayout frame = new FrameLayout(context);
                frame.setPadding(dp(padding[0]), dp(padding[1]), dp(padding[2]), dp(padding[3]));
                frame.addView(customView);
                root.addView(frame);
            }

            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                    .theme(Theme.LIGHT)
                    .customView(root, false)
                    .cancelable(cancelable)
                    .autoDismiss(autoDismiss);
            if (positiveText != 0) builder.positiveText(positiveText);
            if (negativeText != 0) builder.negativeText(negativeText);
            if (neutralText != 0) builder.neutralText(neutralText);
            if (onPositive != null) builder.onPositive(onPositive);
            if (onNegative != null) builder.onNegative(onNegative);
            if (onNeutral != null) builder.onNeutral(onNeutral);
            return new MaterialStyledDialog(builder.show());
        }

        private TextView text(CharSequence s) {
            TextView view = new TextView(context);
            view.setText(s);
            view.setTextColor(0xDE000000);
            view.setPadding(dp(24), dp(16), dp(24), 0);
            return view;
        }

        private int dp(int value) {
            return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
        }
    }
}
