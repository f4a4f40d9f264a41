/*
 * A single-field text editor that other screens open for a result. The caller sets its behaviour
 * through extras: "description" names the field in the title and error message, "value" prefills
 * the text, "brief" turns on a 30-character limit with a counter, and "name" requires the text to
 * pass the nickname rule. Save returns the text under "text" with RESULT_OK. Back, from either the
 * key or the left button, returns RESULT_CANCELED.
 */
package io.stefan.tata.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.stefan.tata.R;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.util.RegexUtil;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.widget.ClearableEditText;
import io.stefan.tata.widget.EditTextCompat;

@SuppressWarnings("unused")
public class EditProfileActivity extends BaseActivity {
    @BindView(R.id.clearableEditText)
    ClearableEditText clearableEditText;
    @BindView(R.id.tvCount)
    TextView tvCount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile_activity);
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        Intent intent = getIntent();
        if (intent != null) {
            String desc = intent.getStringExtra("description");
            // With no description the title stays unset, apart from the case where no intent
            // exists at all.
            if (!TextUtils.isEmpty(desc))
                setTitle(getString(R.string.edit_user_format, desc));
            String value = intent.getStringExtra("value");
            if (!TextUtils.isEmpty(value)) {
                clearableEditText.setText(value);
                // Places the cursor at the end of the prefilled text.
                clearableEditText.setSelection(value.length());
            }
            // Only the presence of the "brief" extra counts, not its value.
            if (intent.hasExtra("brief")) {
                EditTextCompat editTextCompat = new EditTextCompat(clearableEditText);
                // EditTextCompat limits the text to 30 characters and shows the count in tvCount.
                editTextCompat.setMaxLength(30);
                editTextCompat.bindTextView(tvCount);
            } else {
                tvCount.setVisibility(View.GONE);
            }
        } else {
            setTitle(R.string.edit_user);
        }
        setTitleRightButtonText(R.string.save);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @OnClick({R.id.ibLeft, R.id.tvRight})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibLeft:
                onBackPressed();
                break;
            case R.id.tvRight:
                // The text is not trimmed, so spaces pass the empty check and are returned
                // unchanged unless the nickname rule rejects them.
                String text = clearableEditText.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    ToastUtil.showWrongToast(mContext, R.string.please_input_what_to_be_edited);
                    return;
                }
                //判断用户名
                Intent thisIntent = getIntent();
                // The nickname rule applies only when the caller passed "name". descText fills the
                // error message and is null if no description was passed.
                if (thisIntent != null && thisIntent.hasExtra("name")) {
                    String descText = thisIntent.getStringExtra("description");
                    boolean isRegular = RegexUtil.checkNickname(text);
                    if (!isRegular) {
                        ToastUtil.showWrongToast(mContext, getString(R.string.name_regulation_format, descText));
                        return;
                    }
                }
                // The caller reads the edited value from the "text" extra.
                Intent intent = new Intent();
                intent.putExtra("text", text);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
