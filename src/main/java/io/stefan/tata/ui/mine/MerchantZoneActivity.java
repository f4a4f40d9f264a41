/*
 * Shows the merchant area of the user's profile in one of two modes. With no "state" extra it
 * treats the user as an existing merchant: it shows llYes and loads the user's BusinessConfig row
 * to display the invitation code. With a "state" extra, or with no intent, it shows llNo, which
 * offers the merchant application. That application is started for a result, and a successful one
 * closes this screen. The other clicks open merchant sub-screens.
 */
package io.stefan.tata.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po.BusinessConfig;
import io.stefan.tata.util.ToastUtil;

/**
 * 我的-商家专区
 */
public class MerchantZoneActivity extends BaseActivity {

    //申请成为商家
    public static final int REQUEST_CODE_BUSINESS_APPLY = 1;

    @BindView(R.id.tvRecommendationId)
    TextView tvRecommendationId;
    @BindView(R.id.llYes)
    LinearLayout llYes;
    @BindView(R.id.llNo)
    LinearLayout llNo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_zone_activity);
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        //显示返回键 左键
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.merchant_zone);
        Intent intent = getIntent();
        //没state就是 我已经是商家
        if (intent != null&&!intent.hasExtra("state")) {
            loadData();
            llYes.setVisibility(View.VISIBLE);
        } else {
            llNo.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the merchant application is started for a result here, so any OK result means the
        // application went through and this screen closes.
        if (RESULT_OK == resultCode) {
            finish();
        }
    }

    @OnClick({R.id.ibLeft, R.id.tvApplyToBecomeMerchant, R.id.tvMerchantProfile, R.id.tvMyPush, R.id.tvStartEventPush, R.id.tvStatusOfCircle, R.id.tvSubscription, R.id.tvMerchantExtra})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                finish();
                break;
            case R.id.tvApplyToBecomeMerchant:
                startNextActivityForResult(this, BecomeMerchantActivity.class, REQUEST_CODE_BUSINESS_APPLY);
                break;
            case R.id.tvMerchantProfile:
                startNextActivity(this, MerchantProfileActivity.class);
                break;
            case R.id.tvMyPush:
                startNextActivity(this, MyPushActivity.class);
                break;
            case R.id.tvStartEventPush:
                Intent intent = new Intent();
                // StartPushActivity is opened with an empty intent, so it receives no extras.
                startNextActivity(this, StartPushActivity.class, intent);
                break;
            case R.id.tvStatusOfCircle:
                startNextActivity(this, AffiliatedCircleActivity.class);
                break;
            case R.id.tvSubscription:
                startNextActivity(this, SubscriptionQualificationActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the first BusinessConfig row whose USER_ID matches the current user's objectId,
     * optionally through the shared cache settings. A missing row or a failed query both end in
     * the load-failure toast.
     */
    private void loadData() {
        AVUser avUser = AVUser.getCurrentUser();
        if (avUser != null) {
            AVQuery<AVObject> avQuery = new AVQuery<>(BusinessConfig.CLASS_NAME);
            avQuery.whereEqualTo(BusinessConfig.USER_ID, avUser.getObjectId());
            // 是否启用缓存
            if (AppConstants.useCache) {
                avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
                avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
            }
            showProgressDialog(R.string.tip_loading);
            avQuery.getFirstInBackground(new GetCallback<AVObject>() {
                public void done(AVObject avObject, AVException e) {
                    dismissProgressDialog();
                    if (e == null && avObject != null) {
                        setBusinessConfig(avObject);
                    } else {
                        ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
                    }
                }
            });
        }
    }

    /**
     * The invitation code is shown only when it is non-empty; otherwise the view keeps its layout
     * text.
     */
    private void setBusinessConfig(AVObject avObject) {
        String invitationCode = avObject.getString(BusinessConfig.INVITATION_CODE);
        if (!TextUtils.isEmpty(invitationCode)) {
            tvRecommendationId.setText(invitationCode);
        }
    }
}
