/*
 * Shows the signed-in user's status for three kinds of verification (identity, a second review
 * kind stored as VideoAuth records, and real-person face checks) and opens the matching submission
 * screen when a row is tapped. After creation, three background queries each fetch a record
 * created by the current user and write its state into the row's text, mark icon and view tag. The
 * tag then gates clicks: -1 (no record) or 2 (rejected) lets the user submit, and any other value
 * does nothing. A successful return from a submission screen rewrites the row's text and tag
 * without querying again.
 */
package io.stefan.tata.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po.IdentityAuth;
import io.stefan.tata.po.PersonAuth;
import io.stefan.tata.po.VideoAuth;

/**
 * --个人认证--
 */
public class PersonalAuthActivity extends BaseActivity {

    /**
     * These request codes route results in onActivityResult back to the row that opened the
     * submission screen, so they must stay distinct.
     */
    private static final int REQUEST_CODE_ID  = 0x0001;
    private static final int REQUEST_CODE_GOD = 0x0002;
    private static final int REQUEST_CODE_REAL_ID = 0x0003;

    @BindView(R.id.rlIdentityAuth)
    RelativeLayout rlIdentityAuth;
    /**
     * True until the identity query callback runs, whether it succeeds or fails. While it is true,
     * taps on the identity row are ignored, so a click can't act on a tag that isn't set yet.
     */
    private boolean isIdAuthRunning = true;
    @BindView(R.id.tvPersonalAuthMark)
    ImageView      tvPersonalAuthMark;
    @BindView(R.id.tvPersonalAuthStatus)
    TextView       tvPersonalAuthStatus;

    @BindView(R.id.rlGodAuth)
    RelativeLayout rlGodAuth;
    //是否正在查询大神认证
    private boolean isGodAuthRunning = true;
    @BindView(R.id.ivGodAuthMark)
    ImageView      ivGodAuthMark;
    @BindView(R.id.tvGodAuthStatus)
    TextView       tvGodAuthStatus;


    @BindView(R.id.realIDAuth)
    RelativeLayout realIDAuth;
    //是否正在查询真人认证
    private boolean isRealPersonAuthRunning = true;
    @BindView(R.id.ivRealIDMark)
    ImageView      ivRealIDMark;
    @BindView(R.id.tvRealIdAuthStatus)
    TextView       tvRealIdAuthStatus;
    /**
     * Object id of a rejected real-person record, passed to the submission screen under
     * "avObject_id". It is reset on every query and set only when the fetched state is the failed
     * one.
     */
    private String rejectedRealPersonAuthId = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_auth_activity);
        // ButterKnife.bind must run after setContentView so that the annotated fields find their
        // views in the inflated layout.
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.personal_auth);
        // The three queries run side by side and may finish in any order. Each one touches only
        // its own row, flag and tag.
        queryIdentityAuth();
        queryVideoAuth();
        queryPersonAuth();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled submission leaves the row unchanged, so its tag keeps the last queried
        // state.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_ID:
                    // Identity is marked verified at once (tag 1) rather than waiting, so a second
                    // tap opens nothing.
                    tvPersonalAuthStatus.setText(R.string.verified);
                    tvPersonalAuthMark.setVisibility(View.VISIBLE);
                    rlIdentityAuth.setTag(1); //状态已经通过
                    break;
                case REQUEST_CODE_GOD:
                    tvGodAuthStatus.setText(R.string.being_audited);
                    // Tag 0 blocks further taps until a later query reports a different state.
                    rlGodAuth.setTag(0); //正在审核中
                    break;
                case REQUEST_CODE_REAL_ID:
                    tvRealIdAuthStatus.setText(R.string.real_id_auth_waiting);
                    realIDAuth.setTag(0);
                    break;
            }
        }
    }

    @OnClick({R.id.ibLeft, R.id.rlIdentityAuth, R.id.rlGodAuth, R.id.realIDAuth})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                finish();
                break;
            case R.id.rlIdentityAuth:
                // While the query is in flight the tag may still be null, so the click is dropped.
                if (!isIdAuthRunning) {
                    Object tag = v.getTag();
                    // A query that ended in an error sets no tag, so the row stays inert. The tag
                    // is a boxed Integer because setTag received an int.
                    if (tag == null || !(tag instanceof Integer)) return;
                    // Integer.equals compares values. For example, a tag set from state 2 matches
                    // here, while a tag of 0 or 1 launches nothing.
                    if (tag.equals(-1) || tag.equals(2)) //没认证过或者申请未通过都可以发起身份认证申请
                        startNextActivityForResult(this, IdentityAuthActivity.class, REQUEST_CODE_ID);
                }
                break;
            case R.id.rlGodAuth:
                if (!isGodAuthRunning) {
                    Object tag = v.getTag();
                    if (tag == null || !(tag instanceof Integer))   return;
                    if (tag.equals(-1) || tag.equals(2))
                        startNextActivityForResult(this, GodAuthActivity.class, REQUEST_CODE_GOD);
                }
                break;
            case R.id.realIDAuth:
                if (!isRealPersonAuthRunning) {
                    Object tag = v.getTag();
                    if (tag == null || !(tag instanceof Integer))   return;
                    if (tag.equals(-1) || tag.equals(2)) {
                        Intent intent = new Intent();
                        // For a user who has never submitted, this holds the reset value. For a
                        // rejected user, it identifies the record to revise.
                        intent.putExtra("avObject_id", rejectedRealPersonAuthId);
                        startNextActivityForResult(this, RealPersonAuthActivity.class, intent, REQUEST_CODE_REAL_ID);
                    }
                }
                break;
        }
    }

    private void queryIdentityAuth() {
        AVUser avUser = AVUser.getCurrentUser();
        AVQuery<AVObject> avQuery = new AVQuery<>(IdentityAuth.CLASS_NAME);
        avQuery.whereEqualTo(IdentityAuth.CREATER, avUser);
        // Only the first record matching the creator is read. No sort order is set, so when there
        // are several records, which one is returned isn't fixed here.
        avQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if (e == null) {
                    if (null != avObject) {
                        // Example: state 2 shows "not approved" in red and tags the row 2, which
                        // later lets a tap open IdentityAuthActivity.
                        int state = avObject.getInt(IdentityAuth.STATE);
                        if (state == 0) {
                            tvPersonalAuthStatus.setText(R.string.being_audited);//等待验证
                        } else if (1 == state) {
                            tvPersonalAuthMark.setVisibility(View.VISIBLE);
                            tvPersonalAuthStatus.setText(R.string.verified);
                        } else if (2 == state) {
                            tvPersonalAuthStatus.setText(R.string.not_approved);
                            tvPersonalAuthStatus.setTextColor(getResources().getColor(R.color.text_color_red));
                        }
                        // Any state is stored as the tag, including values outside 0–2 that change
                        // no text. Such values don't enable clicks.
                        rlIdentityAuth.setTag(state); //进入详情为修改状态信息
                    } else {//没有身份验证
                        tvPersonalAuthStatus.setText(R.string.not_verified);
                        tvPersonalAuthStatus.setTextColor(getResources().getColor(R.color.text_color_red));
                        // -1 means that no record exists, which keeps it apart from every state
                        // value checked in onClick.
                        rlIdentityAuth.setTag(-1);
                    }
                }
                // This is cleared on error too, so the flag only tells whether the query has
                // finished, not whether it succeeded.
                isIdAuthRunning = false;
            }
        });
    }

    private void queryVideoAuth() {
        AVUser avUser = AVUser.getCurrentUser();
        AVQuery<AVObject> avQuery = new AVQuery<>(VideoAuth.CLASS_NAME);
        avQuery.whereEqualTo(VideoAuth.CREATER, avUser);
        avQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if (e == null) {
                    if (null != avObject) {  //在派往的地方有验证记录信息
                        int state = avObject.getInt(VideoAuth.STATE);
                        if (state == 0) {
                            tvGodAuthStatus.setText(R.string.being_audited);//等待验证
                            tvGodAuthStatus.setTextColor(getResources().getColor(R.color.text_color_red));
                        } else if (1 == state) {
                            ivGodAuthMark.setVisibility(View.VISIBLE);
                            tvGodAuthStatus.setText(R.string.verified);
                        } else if (2 == state) {
                            tvGodAuthStatus.setText(R.string.not_approved);
                            tvGodAuthStatus.setTextColor(getResources().getColor(R.color.text_color_red));
                        }
                        rlGodAuth.setTag(state); //进入详情为修改状态信息
                    } else {
                        tvGodAuthStatus.setText(R.string.not_verified);
                        tvGodAuthStatus.setTextColor(getResources().getColor(R.color.text_color_red));
                        rlGodAuth.setTag(-1);
                    }
                }
                isGodAuthRunning = false;
            }
        });
    }

    /**
     * 查询是否存在正脸人脸认证
     */
    private void queryPersonAuth() {
        // Reset before each query so that an id from an earlier rejected record can't carry into a
        // new submission.
        rejectedRealPersonAuthId = "";
        AVUser avUser = AVUser.getCurrentUser();
        AVQuery<AVObject> avQuery = new AVQuery<>(PersonAuth.CLASS_NAME);
        avQuery.whereEqualTo(PersonAuth.CREATER, avUser);
        avQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if (null == e) {
                    if (null != avObject) {  //在派往的地方有验证记录信息
                        int state = avObject.getInt(PersonAuth.STATE);
                        // The state is compared against PersonAuth constants here, while the raw
                        // value becomes the tag that onClick tests against -1 and 2.
                        if (state == PersonAuth.auth_state_waiting) {
                            tvRealIdAuthStatus.setText(R.string.real_id_auth_waiting);//等待验证
                            tvRealIdAuthStatus.setTextColor(getResources().getColor(R.color.text_color_red));
                        } else if (PersonAuth.auth_state_pass == state) {
                            ivRealIDMark.setVisibility(View.VISIBLE);
                            tvRealIdAuthStatus.setText(R.string.real_id_auth_pass);
                        } else if (PersonAuth.auth_state_fail == state) {
                            tvRealIdAuthStatus.setText(R.string.real_id_auth_negative);
                            tvRealIdAuthStatus.setTextColor(getResources().getColor(R.color.text_color_red));
                            // Kept so that a resubmission can refer to the rejected record.
                            rejectedRealPersonAuthId = avObject.getObjectId();
                        }
                        realIDAuth.setTag(state); //进入详情为修改状态信息
                    } else {
                        tvRealIdAuthStatus.setText(R.string.not_verified);
                        tvRealIdAuthStatus.setTextColor(getResources().getColor(R.color.text_color_red));
                        realIDAuth.setTag(-1);
                    }
                }
                isRealPersonAuthRunning = false;
            }
        });
    }
}
