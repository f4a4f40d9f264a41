/*
 * Wraps an EditText in a compound field with a floating label, an optional description, a clear
 * icon, an action text and an underline that mirrors focus. init inflates the layout, wires the
 * inner views back to this class as text, focus and click listener, then applies the styled
 * attributes. Text and focus callbacks keep the clear icon, label and underline in step with the
 * current content and focus, and forward focus changes to an optional listener. The public setters
 * and getters pass straight through to the inner EditText or action view.
 */
package io.stefan.tata.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build.VERSION_CODES;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.stefan.tata.R;

/**
 * The class is its own TextWatcher, focus listener and click listener, so every inner-view event
 * comes back here. The isClearEnable and isLabelEnable flags are read on each event rather than
 * applied at once, so changing them affects only later events.
 */
public class EditBox extends RelativeLayout implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {
    private TextView tvLabel, tvDesc;
    private EditText editText;
    private ImageView ivClear;
    private TextView tvAction;
    private CheckedImageView vLine;
    /**
     * Becomes false only when a non-empty ebLabelText attribute was supplied; while it is true,
     * the label is never shown.
     */
    private boolean isLabelEmpty = true;
    private boolean isLabelEnable = false;
    private boolean isClearEnable = true;
    private OnFocusChangedListener onFocusChangedListener;
    private OnClearIconClickListener onClearIconClickListener;

    public EditBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EditBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(VERSION_CODES.LOLLIPOP)
    public EditBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Delegates with null attrs, so init reads every styled attribute at its default.
     */
    public EditBox(Context context) {
        this(context, null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Recomputes both overlays on every edit. For example, typing the first character into a
     * focused field shows the clear icon, and shows the label if one was configured. Deleting back
     * to empty hides both.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (isClearEnable) {
            // The icon needs both text and focus, so an unfocused field with content never shows
            // it.
            setClearIconVisible(s.length() > 0 && editText.isFocused());
        }
        if (isLabelEnable) {
            // The label is visible only when all three hold: a label was configured, the text is
            // non-empty and the field has focus.
            tvLabel.setVisibility((isLabelEmpty || s.length() <= 0 || !editText.isFocused()) ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Only the clear icon is handled. The action text is also routed here but falls into the
     * default branch until setOnActionClickListener replaces its listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivClear:
                // Emptying the text fires onTextChanged, which hides the clear icon before the
                // listeners below run.
                editText.setText("");
                if (onFocusChangedListener != null) {
                    // Reports focus as true after clearing, even though focus itself did not
                    // change.
                    onFocusChangedListener.onFocusChanged(EditBox.this, true);
                }
                if (onClearIconClickListener != null) {
                    onClearIconClickListener.onClearIconClick(this, v);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Keeps the underline checked exactly while the inner field has focus, then forwards the event
     * with this EditBox as the view.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (isClearEnable) {
                setClearIconVisible(editText.getText().length() > 0);
            }
            vLine.setChecked(true);
        } else {
            // Hiding happens regardless of isClearEnable, so the icon is never left visible on an
            // unfocused field.
            setClearIconVisible(false);
            vLine.setChecked(false);
        }
        if (onFocusChangedListener != null) {
            onFocusChangedListener.onFocusChanged(this, hasFocus);
        }
    }

    /**
     * Inflation must come first because every findViewById below looks inside the inflated layout.
     * The TypedArray is recycled at the end, after all attributes have been read.
     */
    public void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.edit_box, EditBox.this, true);
        tvLabel = findViewById(R.id.tvLabel);
        tvDesc = findViewById(R.id.tvDesc);
        editText = findViewById(R.id.editText);
        editText.setOnFocusChangeListener(this);
        editText.addTextChangedListener(this);
        ivClear = findViewById(R.id.ivClear);
        ivClear.setOnClickListener(this);

        tvAction = findViewById(R.id.tvAction);
        tvAction.setOnClickListener(this);
        vLine = findViewById(R.id.vLine);
        // With null attrs, such as from the one-argument constructor, each lookup below returns
        // its default value.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EditBox);
        isLabelEnable = array.getBoolean(R.styleable.EditBox_ebLabelEnable, false);
        String label = array.getString(R.styleable.EditBox_ebLabelText);
        if (!TextUtils.isEmpty(label)) {
            tvLabel.setText(label);
            isLabelEmpty = false;
        }
        String desc = array.getString(R.styleable.EditBox_ebDesc);
        if (!TextUtils.isEmpty(desc)) {
            tvDesc.setText(desc);
            tvDesc.setVisibility(VISIBLE);
            // The description gets a fresh RelativeLayout params object whose left margin is the
            // space_a_1 dimension. This replaces any params from the layout file.
            int padding = (int) context.getResources().getDimension(R.dimen.space_a_1);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = padding;
            tvDesc.setLayoutParams(lp);
        }
        String hint = array.getString(R.styleable.EditBox_ebHint);
        if (!TextUtils.isEmpty(hint)) {
            editText.setHint(hint);
        }
        String action = array.getString(R.styleable.EditBox_ebAction);
        if (!TextUtils.isEmpty(action)) {
            tvAction.setText(action);
            tvAction.setVisibility(VISIBLE);
            int space = (int) context.getResources().getDimension(R.dimen.space_a_1);
            // The action view's params are replaced with LinearLayout params carrying a right
            // margin of space_a_1.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.rightMargin = space;
            tvAction.setLayoutParams(lp);
        }
        array.recycle();
    }

    private void setClearIconVisible(boolean visible) {
        int visibility = visible ? VISIBLE : INVISIBLE;
        ivClear.setVisibility(visibility);
    }

    public final void setDesc(CharSequence desc) {
        tvDesc.setText(desc);
    }

    public final void setDesc(int resid) {
        tvDesc.setText(resid);
    }

    public final void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public final void setHint(int resid) {
        editText.setHint(resid);
    }

    public final void setText(CharSequence text) {
        editText.setText(text);
    }

    public final void setText(int resid) {
        editText.setText(resid);
    }

    public final void setTextColor(int color) {
        editText.setTextColor(color);
    }

    public final void setTextColor(ColorStateList colors) {
        editText.setTextColor(colors);
    }

    /**
     * Returns the live Editable, so edits to it change the field directly.
     */
    public final Editable getText() {
        return editText.getEditableText();
    }

    public final boolean hasText() {
        Editable s = editText.getEditableText();
        return !TextUtils.isEmpty(s);
    }

    public final void setSelection(int index) {
        editText.setSelection(index);
    }

    /**
     * Focus is requested on the inner field first, then on this layout.
     */
    public void needFocus() {
        editText.requestFocus();
        EditBox.this.requestFocus();
    }

    /**
     * Reports only the inner field's focus. It returns false while editText is still null, before
     * init has run.
     */
    @Override
    public final boolean hasFocus() {
        return editText != null && editText.hasFocus();
    }

    public final void setInputType(int type) {
        editText.setInputType(type);
    }

    public final void setImeOption(int options) {
        editText.setImeOptions(options);
    }

    /**
     * Does not change the icon's current visibility; it only takes effect on the next text or
     * focus event.
     */
    public final void setClearEnable(boolean enable) {
        this.isClearEnable = enable;
    }

    /**
     * Replaces every existing input filter. A non-negative value installs a single length filter,
     * so 0 blocks all input. A negative value removes all filters.
     */
    public final void setMaxLength(int maxLength) {
        if (maxLength >= 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        } else {
            editText.setFilters(new InputFilter[]{});
        }
    }

    public final void setLabelEnable(boolean enable) {
        isLabelEnable = enable;
    }

    public final void setActionText(int resId) {
        tvAction.setText(resId);
    }

    public final void setActionText(CharSequence text) {
        tvAction.setText(text);
    }

    public final void setActionClickable(boolean clickable) {
        tvAction.setClickable(clickable);
    }

    public void setOnFocusChangedListener(OnFocusChangedListener listener) {
        onFocusChangedListener = listener;
    }

    public void setOnClearIconClickListener(OnClearIconClickListener listener) {
        onClearIconClickListener = listener;
    }

    /**
     * A null listener is ignored, so the existing listener stays in place and cannot be removed
     * this way. The same holds for the three setters below.
     */
    public void setOnActionClickListener(OnClickListener listener) {
        if (listener != null) {
            tvAction.setOnClickListener(listener);
        }
    }

    public void setOnEditViewClickListener(View.OnClickListener listener) {
        if (listener != null) {
            editText.setOnClickListener(listener);
        }
    }

    public void setOnEditViewTouchListener(View.OnTouchListener listener) {
        if (listener != null) {
            editText.setOnTouchListener(listener);
        }
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        if (listener != null) {
            editText.setOnEditorActionListener(listener);
        }
    }

    public interface OnFocusChangedListener {
        void onFocusChanged(View self, boolean hasFocus);
    }

    public interface OnClearIconClickListener {
        void onClearIconClick(EditBox self, View vClear);
    }
}
