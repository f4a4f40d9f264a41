/*
 * Verifies a phone number by SMS code in one of two flows, picked by the int "type" extra:
 * creating an account, which signs up or logs in with the phone and code, or resetting a password,
 * which hands the code on to ResetPasswordActivity. The action button in the captcha box asks the
 * server for a code. On success a 60-second countdown disables that button and shows the seconds
 * left. The confirm button checks that both fields are filled, then branches on verifyType. The
 * activity listens on EventBus from onPostCreate until onDestroy, and closes itself when a
 * ResetPasswordEvent arrives.
 */
package io.stefan.tata.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVSMS;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;

import io.stefan.tata.DelegateApp;
import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po._User;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.util.event.LoginEvent;
import io.stefan.tata.util.event.ResetPasswordEvent;
import io.stefan.tata.widget.EditBox;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VerifyActivity extends BaseActivity {

	@BindView(R.id.textTitle)
	TextView textTitle;

	@BindView(R.id.ebPhoneNumber)
	EditBox ebPhoneNumber;

	@BindView(R.id.ebCaptcha)
	EditBox ebCaptcha;

	/**
	 * One 60000 ms countdown with 1000 ms ticks. onTick shows whole seconds by integer division,
	 * so 45500 ms left shows 45.
	 */
	private static final long MILLIS_IN_FUTURE = 60000;
	private static final long COUNTDOWN_INTERVAL = 1000;

	/**
	 * Created lazily on the first successful code request and reused after that.
	 * killCountDownTimer cancels it and drops it.
	 */
	private CaptchaCountDownTimer mCaptchaTimer;

	/**
	 * Set only in initData. onClick and the captcha action listener both compare it with the
	 * AppConstants.VERIFY values, and any other value makes both do nothing.
	 */
	private int verifyType;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_activity);
		ButterKnife.bind(this);
		bindActivity(this);
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		initView();
		initData();
		// Registration comes after initData, so verifyType is already set before any event is
		// handled.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the timer so that its callbacks stop updating ebCaptcha after the activity is
		// gone.
		killCountDownTimer();
		EventBus.getDefault().unregister(this);
	}

	@OnClick({ R.id.ibLeft, R.id.tvConfirm })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibLeft:
			finish();
			break;
		case R.id.tvConfirm:
			// Each field is checked in turn. The first empty one shows its hint toast, and the
			// switch is left without calling the server.
			String phoneNumber = ebPhoneNumber.getText().toString();
			if (TextUtils.isEmpty(phoneNumber)) {
				ToastUtil.showWrongToast(mContext, R.string.input_mobile_phone_num_hint);
				break;
			}
			String code = ebCaptcha.getText().toString();
			if (TextUtils.isEmpty(code)) {
				ToastUtil.showWrongToast(mContext, R.string.input_captcha_hint);
				break;
			}
			if (AppConstants.VERIFY.CREATE_ACCOUNT == verifyType) {
				signUpOrLoginByMobilePhone(phoneNumber, code);
			} else if (AppConstants.VERIFY.RESET_PASSWORD == verifyType) {
				// The reset flow makes no server call here. Only the code goes to
				// ResetPasswordActivity, and "from_account_security" is passed as true whenever
				// the incoming intent has it, whatever its value.
				Intent intent = new Intent();
				intent.putExtra("code", code);

				Intent thisIntent = getIntent();
				if (thisIntent != null && thisIntent.hasExtra("from_account_security")) {
					intent.putExtra("from_account_security", true);
				}
				startNextActivity(mContext, ResetPasswordActivity.class, intent);
			}
			break;
		}
	}

	private void initView() {
		setTitleLeftButtonVisibility(View.VISIBLE);
		setTitleBottomLineVisibility(View.GONE);
		ebPhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PHONETIC);
		ebPhoneNumber.setImeOption(EditorInfo.IME_ACTION_NEXT);
		ebCaptcha.setImeOption(EditorInfo.IME_ACTION_DONE);
		// Tapping the captcha action with an empty phone only shows a toast. Otherwise it requests
		// a sign-up code or a reset code, depending on verifyType.
		ebCaptcha.setOnActionClickListener(v -> {
			String phoneNumber = ebPhoneNumber.getText().toString();
			if (TextUtils.isEmpty(phoneNumber)) {
				ToastUtil.showWrongToast(mContext, R.string.input_mobile_phone_num_hint);
			} else if (AppConstants.VERIFY.CREATE_ACCOUNT == verifyType) {
				requestSMSCodeInBackground(phoneNumber);
			} else if (AppConstants.VERIFY.RESET_PASSWORD == verifyType) {
				requestPasswordResetBySmsCode(phoneNumber);
			}
		});
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra gives -1, which matches neither flow. Only CREATE_ACCOUNT fills in a phone
			// number passed by the caller.
			verifyType = intent.getIntExtra("type", -1);
			if (AppConstants.VERIFY.CREATE_ACCOUNT == verifyType) {
				textTitle.setText(R.string.mobile_phone_verify);
				String phoneNumber = intent.getStringExtra("phone_number");
				if (!TextUtils.isEmpty(phoneNumber)) {
					ebPhoneNumber.setText(phoneNumber);
				}
			} else if (AppConstants.VERIFY.RESET_PASSWORD == verifyType) {
				textTitle.setText(R.string.verify_identity);
			}
		}
	}

	private void requestSMSCodeInBackground(String phoneNumber) {
		// Success shows a toast and starts the countdown. Any error only shows request_fail, and
		// the button stays usable.
		AVSMS.requestSMSCodeInBackground(phoneNumber, null, new RequestMobileCodeCallback() {
			@Override
			public void done(AVException e) {
				if (null == e) {
					ToastUtil.showSquareToast(mContext, R.string.code_already_send);
					startCountDownTimer();
				} else {
					ToastUtil.showWrongToast(mContext, R.string.request_fail);
				}
			}
		});
	}

	private void signUpOrLoginByMobilePhone(String phoneNumber, String code) {
		// One call covers both sign-up and login. A user that already has a DETAIL object counts
		// as a login and goes to MainActivity. A user without one goes on to CreateAccountActivity
		// to finish the account. Error 214 gets the phone-taken tip. Any other error, or a null
		// user with no error, shows verify_fail.
		AVUser.signUpOrLoginByMobilePhoneInBackground(phoneNumber, code, new LogInCallback<AVUser>() {
			@Override
			public void done(AVUser avUser, AVException e) {
				if (null == e && avUser != null) {
					// 登录成功
					AVObject avObject = avUser.getAVObject(_User.DETAIL);
					if (avObject != null) {
						EventBus.getDefault().post(new LoginEvent());
						// The cast requires the application class to be DelegateApp. The chat kit
						// is set up only on the login branch.
						DelegateApp app = (DelegateApp) getApplication();
						app.initLCChatKit(app.getApplicationContext());
						ToastUtil.showSquareToast(mContext, R.string.login_success);
						startNextActivity(mContext, MainActivity.class);
						finish();
					}
					// 注册成功
					else {
						ToastUtil.showSquareToast(mContext, R.string.verify_success);
						startNextActivity(mContext, CreateAccountActivity.class);
						finish();
					}
				} else if (null != e) {
					int code = e.getCode();
					if (214 == code) {
						ToastUtil.showWrongToast(mContext, R.string.tip_phone_already_taken);
					} else {
						ToastUtil.showWrongToast(mContext, R.string.verify_fail);
					}
				} else {
					ToastUtil.showWrongToast(mContext, R.string.verify_fail);
				}
			}
		});
	}

	private void requestPasswordResetBySmsCode(String phoneNumber) {
		// Same pattern as requestSMSCodeInBackground, except that error code 203 shows its own
		// message, verify_code_203.
		AVUser.requestPasswordResetBySmsCodeInBackground(phoneNumber, new RequestMobileCodeCallback() {
			@Override
			public void done(AVException e) {
				if (null == e) {
					ToastUtil.showSquareToast(mContext, R.string.code_already_send);
					startCountDownTimer();
				} else {
					if (e.getCode() == 203) {
						ToastUtil.showWrongToast(mContext, R.string.verify_code_203);
					} else {
						ToastUtil.showWrongToast(mContext, R.string.request_fail);
					}
				}
			}
		});
	}

	/**
	 * Runs on the main thread. Any non-null ResetPasswordEvent closes this screen.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ResetPasswordEvent event) {
		if (event != null) {
			finish();
		}
	}

	private void startCountDownTimer() {
		// A code that arrives after onDestroy starts no timer: onDestroy has cancelled the last one.
		if (isDestroyed()) {
			return;
		}
		// The same timer object is reused when one already exists.
		if (mCaptchaTimer == null) {
			mCaptchaTimer = new CaptchaCountDownTimer(MILLIS_IN_FUTURE, COUNTDOWN_INTERVAL);
		}
		mCaptchaTimer.start();
	}

	private void killCountDownTimer() {
		if (mCaptchaTimer != null) {
			mCaptchaTimer.cancel();
			mCaptchaTimer = null;
		}
	}

	private class CaptchaCountDownTimer extends CountDownTimer {
		public CaptchaCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Keeps the action disabled on every tick. onFinish turns it back on and restores the
			// get_captcha label.
			ebCaptcha.setActionClickable(false);
			String tip = getString(R.string.verify_countdown_format, millisUntilFinished / 1000);
			ebCaptcha.setActionText(tip);
		}

		@Override
		public void onFinish() {
			ebCaptcha.setActionText(R.string.get_captcha);
			ebCaptcha.setActionClickable(true);
		}
	}
}
