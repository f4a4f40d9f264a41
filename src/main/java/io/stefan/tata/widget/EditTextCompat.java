/*
 * Wraps an EditText to add a length limit and to mirror its current length into a bound TextView.
 * showCount runs after every text change, after setMaxLength and after bindTextView, so the
 * counter is right whichever of the two setters is called first. Once a limit is set it formats
 * length and limit through text_count_format, otherwise it shows the bare length.
 */
package io.stefan.tata.widget;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import io.stefan.tata.R;

/**
 * 给 EditText 加字数上限，并把当前字数实时显示到一个 TextView（如 "12/30"）。
 */
public class EditTextCompat {
    private final EditText editText;
    /**
     * -1 stands for no limit; showCount then prints the length alone.
     */
    private int maxLength = -1;
    private TextView tvCount;

    public EditTextCompat(EditText editText) {
        this.editText = editText;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showCount();
            }
        });
    }

    /**
     * 追加长度过滤器，保留已有的过滤器。
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        InputFilter[] old = editText.getFilters();
        // The existing filters are copied and the LengthFilter goes into the one new last slot, so
        // each call adds one more filter.
        InputFilter[] filters = Arrays.copyOf(old, old.length + 1);
        filters[old.length] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(filters);
        showCount();
    }

    public void bindTextView(TextView textView) {
        tvCount = textView;
        showCount();
    }

    private void showCount() {
        if (tvCount == null) {
            return;
        }
        int length = editText.length();
        if (maxLength >= 0) {
            tvCount.setText(tvCount.getContext().getString(R.string.text_count_format, length, maxLength));
        } else {
            tvCount.setText(String.valueOf(length));
        }
    }
}
