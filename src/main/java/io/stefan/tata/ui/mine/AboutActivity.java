/*
 * Shows the app's version name, read from the PackageManager entry for this package, in a
 * formatted string under the about title.
 */
package io.stefan.tata.ui.mine;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.stefan.tata.R;
import io.stefan.tata.common.BaseActivity;

/**
 * 关于：应用名称和版本号
 */
public class AboutActivity extends BaseActivity {
    @BindView(R.id.tvVersion)
    TextView tvVersion;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        ButterKnife.bind(this);
        bindActivity(this);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.settings_about);
        try {
            // Looks up the app's own package; on NameNotFoundException the stack trace is printed
            // and tvVersion is left unchanged.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvVersion.setText(getString(R.string.about_version_format, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The back button is the only bound click, and it always closes the page.
     */
    @OnClick({R.id.ibLeft})
    public void onClick(View v) {
        finish();
    }
}
