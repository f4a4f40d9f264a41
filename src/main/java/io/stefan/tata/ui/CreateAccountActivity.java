/*
 * Completes the account of the already signed-in LeanCloud user from an avatar, nickname, gender,
 * birthday and a twice-typed password. Avatar images go from camera or album through an oval crop,
 * each step launched for a result and routed back by request code, ending in avFile and the
 * preview. The birthday picker keeps its Date in the birthday box's tag. createAccount validates
 * the form, checkName rejects a nickname already taken, and updateUser saves a new UserDetail with
 * the user, then opens MainActivity.
 */
package io.stefan.tata.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.qqtheme.framework.picker.DatePicker;
import cn.qqtheme.framework.util.ConvertUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.stefan.tata.DelegateApp;
import io.stefan.tata.R;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.common.VirtualCameraActivity;
import io.stefan.tata.po.UserDetail;
import io.stefan.tata.po._User;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.PermissionUtil;
import io.stefan.tata.util.PreferenceTool;
import io.stefan.tata.util.RegexUtil;
import io.stefan.tata.util.SoftKeyBoardUtil;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.util.event.CreateAccountEvent;
import io.stefan.tata.widget.EditBox;
import io.stefan.tata.widget.PopBottomWindow;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

//创建账号
public class CreateAccountActivity extends BaseActivity {

	/**
	 * Request codes that onActivityResult switches on; they must stay distinct so camera, album
	 * and crop results each reach their own handler.
	 */
	private static final int REQUEST_CODE_CAMERA = 1;
	private static final int REQUEST_CODE_ALBUM = 2;
    private static final int REQUEST_CODE_CROP = 3;
	@BindView(R.id.ebNickname)						EditBox					ebNickname;		// 昵称
	@BindView(R.id.ebBirthday)							EditBox					ebBirthday;		// 生日
	@BindView(R.id.ivAvatar)							ImageView				ivAvatar;
	@BindView(R.id.ebPassword)						EditBox					ebPassword;		//	密码
	@BindView(R.id.ebConfirmPassword)						EditBox					ebConfirmPassword;		//	确认密码

	/**
	 * Stays "male" until the radio group reports the female button; it is saved as-is under
	 * UserDetail.GENDER.
	 */
	private String												gender = "male";
	/**
	 * Set only by a successful crop; createAccount stops with a toast while it is null, and
	 * updateUser stores it as the avatar.
	 */
	private AVFile												avFile;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_activity);
        // Binding must follow setContentView so the @BindView fields find their views in the
        // inflated layout.
        ButterKnife.bind(this);
        bindActivity(this);
        
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so the views bound there are ready for listeners and input
        // settings.
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result is dropped, so backing out of the camera, album or crop
        // leaves the current avatar as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CAMERA:
                    doCameraResult(data);
                    break;
                case REQUEST_CODE_ALBUM:
                    doAlbumResult(data);
                    break;
                case REQUEST_CODE_CROP:
                    doCropResult(data);
                    break;
                default:
                    break;
            }
        }
    }

    @OnClick({R.id.ibLeft, R.id.ivAvatar, R.id.tvWriteComplete,R.id.cvNext})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                finish();
                break;
            case R.id.ivAvatar:
            	SoftKeyBoardUtil.hideSoftKeyboard(this);
            	showPopBottomForHead();
                break;
            case R.id.tvWriteComplete:
            case R.id.cvNext:
            	createAccount();
                break;
            default:
                break;
        }
    }

    private void initView() {
		setTitleLeftButtonVisibility(View.VISIBLE);
		setTitleBottomLineVisibility(View.GONE);

        RadioGroup radioGroup = findViewById(R.id.radioGroup);
		// Only the two gender buttons change the field; any other checked ID leaves it unchanged.
		radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
			switch (checkedId) {
				case R.id.rbGenderFemale:
					gender = "female";
					break;
				case R.id.rbGenderMale:
					gender = "male";
					break;
				default:
					break;
			}
		});

        ebNickname.setImeOption(EditorInfo.IME_ACTION_NEXT);
        // TYPE_NULL keeps the keyboard from editing the text; the birthday comes only from the
        // picker opened by the touch listener below.
        ebBirthday.setInputType(InputType.TYPE_NULL);
        ebBirthday.setOnEditViewTouchListener((v, event) -> {
			// Only on ACTION_UP, so the picker opens once per tap; returning false lets the view
			// handle the touch as usual.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				showDatePicker();
			}

			return false;
        });

        ebPassword.setImeOption(EditorInfo.IME_ACTION_NEXT);
        // The password variation masks typed characters; the confirm box below gets the same type
        // so both are entered alike.
        ebPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        ebConfirmPassword.setImeOption(EditorInfo.IME_ACTION_DONE);
        ebConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

	}

    private void showPopBottomForHead() {
		PopBottomWindow.Builder builder = new PopBottomWindow.Builder(this);

		// doWhichClick treats position 0 as camera and 1 as album, so the choose_photo array must
		// list them in that order.
		builder.setItems(R.array.choose_photo, (v, position) -> {
			doWhichClick(position);
		});
		
		PopBottomWindow	popBottomWindow	= builder.create();
		popBottomWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
    
    /**
     * Maps the popup row to a source: 0 opens the camera, 1 the album, and any other position does
     * nothing; each first checks its permission through PermissionUtil and stops with a toast when
     * the check fails.
     */
    private void doWhichClick(int which) {
		switch (which) {
			case 0:
				if (PermissionUtil.noReadCamera(this)) {
					ToastUtil.showWrongToast(mContext, R.string.camera_no_permission);
				}
				else {
					startCameraActivity();
				}
				break;
			case 1:
				if (PermissionUtil.noReadStorage(this)) {
					ToastUtil.showWrongToast(mContext, R.string.storage_no_permission);
				}
				else {
					startAlbumActivity();
				}
				break;
		}
	}

	private void startAlbumActivity() {
		// ACTION_PICK over external images returns the chosen picture's content Uri in the result
		// data.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, REQUEST_CODE_ALBUM);
	}

	private void doAlbumResult(Intent data) {
        // A null result, or one without a Uri, is ignored without feedback.
        if (data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				cropPhoto(data.getData());
			}
        }
	}

	private void startCameraActivity() {
		Intent intent = new Intent();
		// The camera screen is expected to hand back a File under the "file" extra, which
		// doCameraResult reads.
		intent.setClass(this, VirtualCameraActivity.class);
		startActivityForResult(intent, REQUEST_CODE_CAMERA);
	}

	private void doCameraResult(Intent data) {
		File file = (File)data.getSerializableExtra("file");
        if (file != null && file.exists()) {
			Uri uri = Uri.fromFile(file);
			cropPhoto(uri);
        }
	}

    private void cropPhoto(Uri source) {
		// Oval 1:1 crop with rotation and flipping turned off; the result returns under
		// REQUEST_CODE_CROP.
		Intent intent = CropImage.activity(source).setAllowRotation(false).setAllowFlipping(false).setCropShape(CropImageView.CropShape.OVAL).setAspectRatio(1, 1).setAllowCounterRotation(false).getIntent(this);
        startActivityForResult(intent, REQUEST_CODE_CROP);
    }

    private void doCropResult(Intent data) {
		CropImage.ActivityResult result = CropImage.getActivityResult(data);
        // The cropped image comes back as a Uri whose path becomes a local File, so its existence
        // can be checked.
        Uri uri = result.getUri();
        File outputFile = null;
        if (uri != null) {
        	outputFile = new File(uri.getPath());
        }
		if (outputFile != null && outputFile.exists()) {
			try {
	    		// avFile and the preview both come from the cropped file's absolute path; an
	    		// exception from either is only printed.
	    		avFile = AVFile.withAbsoluteLocalPath(outputFile.getName(), outputFile.getAbsolutePath());
	    		GlideHelper.showAvatar(mContext, outputFile.getAbsolutePath(), ivAvatar);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        else {
        	ToastUtil.showWrongToast(mContext, R.string.image_not_exist);
        }
    }

	/**
	 * Opens a date wheel limited to 1900-01-01 through today; it starts on the date last picked,
	 * read from the birthday box's tag, or on 1990-01-01 when none has been picked.
	 */
	private void showDatePicker() {
		DatePicker picker = new DatePicker(this);
		final Resources res = getResources();
		picker.setCancelTextColor(res.getColor(R.color.text_color_blue));
		picker.setCancelTextSize(16);
		picker.setSubmitTextColor(res.getColor(R.color.text_color_blue));
		picker.setSubmitTextSize(16);
		picker.setTitleTextSize(17);
		picker.setTopLineColor(res.getColor(R.color.color_theme_blue));
		picker.setTopLineHeight(2);
		picker.setPressedTextColor(res.getColor(R.color.color_theme_blue_80));
		picker.setTextColor(res.getColor(R.color.text_color_blue), res.getColor(R.color.text_color_grey));
		picker.setDividerColor(res.getColor(R.color.color_theme_blue));
		picker.setTitleText(R.string.choose_birthday);
		picker.setCanceledOnTouchOutside(true);
		picker.setUseWeight(true);
		picker.setTopPadding(ConvertUtils.toPx(this, 10));

		Calendar cld = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so 1 is added for the picker: on 5 March, MONTH is 2 and
		// the range ends at month 3.
		picker.setRangeEnd(cld.get(Calendar.YEAR), cld.get(Calendar.MONTH) + 1, cld.get(Calendar.DAY_OF_MONTH));
		picker.setRangeStart(1900, 1, 1);
		Date date = null;
		if (ebBirthday != null) {
			Object tag = ebBirthday.getTag();
			// Only a Date tag is used, so the cast below cannot fail; any other tag falls back to
			// the 1990 default.
			if (tag != null && tag instanceof Date) {
				date = (Date)tag;
			}
		}
		if (date != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			picker.setSelectedItem(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
		}
		else {
			// 默认是1990年
			picker.setSelectedItem(1990, 1, 1);
		}

		picker.setResetWhileWheel(false);
		picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
			@Override
			public void onDatePicked(String year, String month, String day) {
				// The shown text comes from the birthday_txt_format resource, while the Date goes
				// into the tag, which is what createAccount validates and saves.
				String birthday = getString(R.string.birthday_txt_format, year, month, day);
				ebBirthday.setText(birthday);
				try {
					int nYear = Integer.parseInt(year);
					int nMonth = Integer.parseInt(month);
					int nDay = Integer.parseInt(day);
					// Calendar.getInstance starts at the current moment, so only year, month and
					// day change and the stored Date keeps the current time of day.
					Calendar calendar = Calendar.getInstance();
					// 选择器的月份从1开始，Calendar的月份从0开始
					calendar.set(nYear, nMonth - 1, nDay);
					Date date = new Date(calendar.getTimeInMillis());
					if (ebBirthday != null) {
						ebBirthday.setTag(date);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		picker.show();
	}

	/**
	 * Checks in a fixed order and stops at the first failure with a toast: avatar, nickname
	 * present, nickname pattern, birthday, password, confirmation, then both passwords equal; only
	 * then does the server-side name check start.
	 */
	private void createAccount() {
        if (avFile == null) {
            ToastUtil.showWrongToast(mContext, R.string.please_choose_avatar);
            return;
        }

		String nickname = ebNickname.getText().toString();
		if (TextUtils.isEmpty(nickname)) {
			ToastUtil.showWrongToast(mContext, R.string.please_input_nickname);
			return;
		}
		
		if (!RegexUtil.checkNickname(nickname)) {
			ToastUtil.showWrongToast(mContext, R.string.nickname_regulation);
			return;
		}
		
		// Only the picker sets this tag, always to a Date, so null means no birthday has been
		// chosen yet.
		Date date = (Date)ebBirthday.getTag();
		if (date == null) {
			ToastUtil.showWrongToast(mContext, R.string.please_choose_birthday);
			return;
		}

		String password = ebPassword.getText().toString();
		if (TextUtils.isEmpty(password)) {
			ToastUtil.showWrongToast(mContext, R.string.please_input_new_password);
			return;
		}
		String confirmPassword = ebConfirmPassword.getText().toString();
		if (TextUtils.isEmpty(confirmPassword)) {
			ToastUtil.showWrongToast(mContext, R.string.please_input_password_again);
			return;
		}

		if (!TextUtils.equals(password, confirmPassword)) {
			ToastUtil.showWrongToast(mContext, R.string.two_passwords_not_same);
			return;
		}

		checkName(nickname, date, password);
	}


	/**
	 * Looks up the first UserDetail whose name equals the nickname; a match stops with a duplicate
	 * toast, no match moves on to updateUser with the progress dialog still shown, and any other
	 * error shows a request failure.
	 */
	private void checkName(String nickname, Date birthday, String password) {
        AVQuery<AVObject> avQuery = new AVQuery<AVObject>(UserDetail.CLASS_NAME);
        avQuery.whereEqualTo(UserDetail.NAME, nickname);

        showProgressDialog(R.string.checking);

        avQuery.getFirstInBackground(new GetCallback<AVObject>(){

			@Override
			public void done(AVObject object, AVException e) {
				if (e == null) {
					if (object != null) {
        	        	dismissProgressDialog();
        	            ToastUtil.showWrongToast(mContext, R.string.nickname_already_exist);
					}
					else {
						updateUser(nickname, birthday, password);
					}
				}
				else if (e.getCode() == AVException.OBJECT_NOT_FOUND) {
        	        updateUser(nickname, birthday, password);
				}
				else {
					dismissProgressDialog();
	            	ToastUtil.showWrongToast(mContext, R.string.request_fail);
				}
			}
        });
	}
	
	/**
	 * Builds a new UserDetail from the form, links it to the current user under DETAIL, sets the
	 * password and saves the user in the background; it needs a signed-in current user, whose
	 * object ID becomes the detail's userId.
	 */
	private void updateUser(String nickname, Date birthday, String password) {
        showProgressDialog(R.string.tip_creating);

        AVUser avUser = AVUser.getCurrentUser();
        AVObject avUserDetail = new AVObject(UserDetail.CLASS_NAME);

        avUserDetail.put(UserDetail.AVATAR, avFile);
		avUserDetail.put(UserDetail.GENDER, gender);
        avUserDetail.put(UserDetail.NAME, nickname);
		avUserDetail.put(UserDetail.BIRTHDAY, birthday);
        avUserDetail.put(UserDetail.USER_ID, avUser.getObjectId());

        avUser.put(_User.DETAIL, avUserDetail);

        avUser.setPassword(password);

        avUser.saveInBackground(new SaveCallback() {

            @Override
            public void done(AVException e) {
                // The dialog closes on both success and failure, before any toast or navigation.
                dismissProgressDialog();
                if (e == null) {
                    // Stores the nickname under the "nickname" preference key and commits it
                    // before listeners are notified.
                    PreferenceTool.putString("nickname", nickname);
					PreferenceTool.commit();
					
                    EventBus.getDefault().post(new CreateAccountEvent());
					
                    // 初始化LCChatKit
					DelegateApp	application = (DelegateApp) getApplication();
                    application.initLCChatKit(application.getApplicationContext());
                    
                    startNextActivity(mContext, MainActivity.class);
                    ToastUtil.showSquareToast(mContext, R.string.create_account_success);
                    // Finishing removes this screen once MainActivity has been started.
                    finish();
                }
                else {
                    ToastUtil.showWrongToast(mContext, R.string.create_account_fail);
                }
            }
        });
	}

}
