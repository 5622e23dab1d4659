/*
 * EditText at 13sp that shows a clear icon whenever it holds text. The icon sits on the right
 * edge, or on the left when AppUtils reports an Arabic locale, and tapping it empties the field. A
 * TextWatcher and the touch handler both call updateClearIcon to keep the icon in step with the
 * text. Calls to setTypeface(Typeface, int) are ignored.
 */
package net.zalvodex.easysmb.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import net.zalvodex.easysmb.R;

public class MyEditText extends EditText {

    /**
     * Field initializers run after the superclass constructor and before setup(), so setup can use
     * the icon.
     */
    private Drawable clearIcon = getResources().getDrawable(R.drawable.cancel);

    public MyEditText(Context context) {
        super(context);
        setup();
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Ignores both arguments, so no typeface passed through this overload ever applies.
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
    }

    void setup() {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

        // setCompoundDrawables draws with the drawable's existing bounds, so without this the icon
        // would have empty bounds.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        updateClearIcon();

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MyEditText et = MyEditText.this;
                // Compound drawables are ordered left, top, right, bottom, so index 0 is the left
                // icon and index 2 the right icon.
                boolean hasIcon = AppUtils.isArabicLocale() ? et.getCompoundDrawables()[0] != null : et.getCompoundDrawables()[2] != null;
                if (hasIcon) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // In right-to-left layouts the clear icon sits on the left edge.
                        if (AppUtils.isArabicLocale()) {
                            if (event.getX() <= (et.getPaddingLeft() + clearIcon.getIntrinsicWidth())) {
                                et.setText("");
                                MyEditText.this.updateClearIcon();
                            }
                        } else {
                            // The hit area is the icon's width inside the right padding. For width
                            // 600, right padding 20 and an icon 48 wide, taps with x over 532
                            // clear the field.
                            if (event.getX() > (et.getWidth() - et.getPaddingRight() - clearIcon.getIntrinsicWidth())) {
                                et.setText("");
                                updateClearIcon();
                            }
                        }

                    }
                }
                // Returning false lets EditText still handle the touch, for example to place the
                // cursor.
                return false;
            }
        });

        // Showing and hiding the icon follows each edit, including the setText("") done by a clear
        // tap.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                updateClearIcon();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Only the clear icon's side changes; the top, bottom and opposite-side drawables are kept.
     */
    void updateClearIcon() {
        if (getText().toString().equals("")) {
            // Remove clear button
            if (AppUtils.isArabicLocale()) {
                this.setCompoundDrawables(null, getCompoundDrawables()[1], getCompoundDrawables()[2], getCompoundDrawables()[3]);
            } else {
                this.setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null, getCompoundDrawables()[3]);
            }
        } else {
            // Show clear button
            if (AppUtils.isArabicLocale()) {
                this.setCompoundDrawables(clearIcon, getCompoundDrawables()[1], getCompoundDrawables()[2], getCompoundDrawables()[3]);
            } else {
                this.setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], clearIcon, getCompoundDrawables()[3]);
            }
        }
    }


}
