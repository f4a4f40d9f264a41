/*
 * Shows one topic, received as a Parcelable "target" extra, with its avatar, title and subtitle, a
 * follow button, and two pages of fragments. The follow state lives only in two tags on
 * tvFollowState: key_state holds 1 for followed and anything else for not followed, and key_id
 * holds the follow record id. setTopicAttribute, onClick, follow, unfollow and onBackPressed all
 * read or write those tags. Following saves a new TopicsFollow record linking the current user and
 * the topic. Unfollowing deletes that record by id. initData runs in onCreate, before initView in
 * onPostCreate, because initView reads avTopic.
 */
package io.stefan.tata.ui.forum;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.SaveCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.common.BaseFragment;
import io.stefan.tata.po.Topics;
import io.stefan.tata.po.TopicsFollow;
import io.stefan.tata.ui.LoginActivity;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.widget.CenterDrawableTextView;
import io.stefan.tata.widget.TabLayoutCompat;

/**
 * @desc 话题详细
 */
public class TopicDetailActivity extends BaseActivity {

	@BindView(R.id.tabLayout)
	TabLayout tabLayout;

	@BindView(R.id.viewPager)
	ViewPager viewPager;

	@BindView(R.id.ivAvatar)
	ImageView ivAvatar;

	@BindView(R.id.tvTitle)
	TextView tvTitle;

	@BindView(R.id.tvFollowState)
	CenterDrawableTextView tvFollowState;

	@BindView(R.id.tvHint)
	TextView tvHint;

	/**
	 * followStateChange is set only after a follow is saved or deleted successfully. Only then
	 * does onBackPressed return a result. deletedFollowId holds the id of the last deleted follow
	 * record.
	 */
	private AVObject avTopic;
	/**
	 * Filled from the "avatar" extra and loaded only when the topic is non-null and the URL is
	 * non-empty.
	 */
	private String iconFileUrl;
	private boolean followStateChange = false;
	private String deletedFollowId;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_detail_activity);
		ButterKnife.bind(this);
		initData();
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		initView();
	}

	@Override
	public void onBackPressed() {
		// The result carries the state from the button tag (1 followed, 0 not). For
		// "from_my_focus" with state 0 the id is the deleted follow record. Otherwise it is the
		// current follow record id from the tag.
		if (followStateChange) {
			Intent data = new Intent();
			Object tagState = tvFollowState.getTag(R.id.key_state);
			// A missing or non-Integer tag leaves "state" out of the result.
			if (tagState != null && tagState instanceof Integer) {
				int state = (Integer) tagState;
				data.putExtra("state", state);
			}
			Intent thisIntent = getIntent();
			// Integer.valueOf(0).equals(tagState) is false when the tag is null or not an Integer,
			// so those cases fall through to the key_id tag.
			if (thisIntent != null && thisIntent.hasExtra("from_my_focus") && Integer.valueOf(0).equals(tagState)) {
				data.putExtra("id", deletedFollowId);
			} else {
				Object tagId = tvFollowState.getTag(R.id.key_id);
				if (tagId != null && tagId instanceof String) {
					String id = (String) tagId;
					data.putExtra("id", id);
				}
			}
			setResult(RESULT_OK, data);
		}
		// The activity finishes whether or not a result was set. The ibLeft button also comes
		// through here.
		finish();
	}

	@OnClick({ R.id.ibLeft, R.id.tvFollowState })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibLeft:
			onBackPressed();
			break;
		case R.id.tvFollowState:
			AVUser avUser = AVUser.getCurrentUser();
			// Without a logged-in user, the click opens LoginActivity and the follow tags are not
			// read.
			if (avUser == null) {
				startNextActivity(mContext, LoginActivity.class);
				break;
			}
			Object tag = v.getTag(R.id.key_state);
			// No state tag is set when avTopic was null, so the click then does nothing. follow()
			// therefore only runs with a non-null avTopic.
			if (tag != null && tag instanceof Integer) {
				int state = (Integer) tag;
				if (state == 0) {
					follow();
				} else {
					unfollow();
				}
			}
			break;
		}
	}

	private void initView() {
		setTopicAttribute(avTopic);
		String[] tabTitles = getResources().getStringArray(R.array.topic_detail_tab);
		TopicDetailAdapter pagerAdapter = new TopicDetailAdapter(getSupportFragmentManager(), tabTitles, avTopic);
		// A limit of 2 keeps every page of the two-tab array alive while the user swipes.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		// TabLayoutCompat.setIndicator is deferred with post, so it runs after initView returns
		// rather than during it.
		tabLayout.post(() -> TabLayoutCompat.setIndicator(tabLayout, 12, 12));
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			// Either value can be null when the extras are missing. setTopicAttribute then sets
			// nothing, follow tags included.
			avTopic = intent.getParcelableExtra("target");
			iconFileUrl = intent.getStringExtra("avatar");
		}
	}

	private void setTopicAttribute(AVObject avTopic) {
		if (avTopic != null) {
			String title = avTopic.getString(Topics.TITLE);
			if (!TextUtils.isEmpty(title)) {
				tvTitle.setText(title);
			}
			if (!TextUtils.isEmpty(iconFileUrl)) {
				GlideHelper.showAvatar(mContext, iconFileUrl, ivAvatar);
			}
			String hint = avTopic.getString(Topics.SUB_TITLE);
			if (!TextUtils.isEmpty(hint)) {
				tvHint.setText(hint);
			}

			Intent intent = getIntent();
			if (intent != null) {
				int followState;
				String followId;
				// With "from_my_focus", the caller's extras win: a missing "state" counts as 0,
				// not followed. Otherwise the values come from the topic object.
				if (intent.hasExtra("from_my_focus")) {
					followState = intent.getIntExtra("state", 0);
					followId = intent.getStringExtra("id");
				} else {
					followState = avTopic.getInt(Topics.FOLLOW_STATE);
					followId = avTopic.getString(Topics.FOLLOW_ID);
				}
				tvFollowState.setTag(R.id.key_state, followState);
				tvFollowState.setTag(R.id.key_id, followId);
				// Only 1 shows the followed label with no icon. Every other value shows "concern"
				// with the plus icon and its padding.
				if (1 == followState) {
					tvFollowState.setText(R.string.concerned);
					tvFollowState.setCompoundDrawablePadding(0);
					tvFollowState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.transparent, 0, 0, 0);
				} else {
					tvFollowState.setText(R.string.concern);
					int padding = (int) getResources().getDimension(R.dimen.space_b_1_half);
					tvFollowState.setCompoundDrawablePadding(padding);
					tvFollowState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.plus_white, 0, 0, 0);
				}
			}
		}
	}

	private class TopicDetailAdapter extends FragmentPagerAdapter {

		private String[] tabTitles;
		private AVObject avTopic;

		TopicDetailAdapter(FragmentManager fm, String[] tabTitles, AVObject avTopic) {
			super(fm);
			this.tabTitles = tabTitles;
			this.avTopic = avTopic;
		}

		@Override
		public Fragment getItem(int position) {
			BaseFragment fragment;
			switch (position) {
			case 0:
				fragment = TopicDetailAllFragment.newInstance(avTopic);
				break;
			case 1:
				fragment = TopicDetailHotFragment.newInstance(avTopic);
				break;
			default:
				fragment = TopicDetailAllFragment.newInstance(avTopic);
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}
	}

	private void follow() {
		AVUser avUser = AVUser.getCurrentUser();
		AVObject avTopicsFollow = new AVObject(TopicsFollow.CLASS_NAME);
		avTopicsFollow.put(TopicsFollow.USER, avUser);
		// The topic is referenced by object id only, through a data-less pointer object.
		AVObject avTarget = AVObject.createWithoutData(Topics.CLASS_NAME, avTopic.getObjectId());
		avTopicsFollow.put(TopicsFollow.TOPIC, avTarget);
		// No second follow record is saved while this one is on its way.
		tvFollowState.setEnabled(false);
		avTopicsFollow.saveInBackground(new SaveCallback() {

			@Override
			public void done(AVException e) {
				// Re-enabled on both success and failure. A failure leaves the text and both tags
				// as they were.
				tvFollowState.setEnabled(true);
				if (e == null) {
					// 关注成功，设置当前TextView状态为已关注
					tvFollowState.setText(R.string.concerned);
					tvFollowState.setCompoundDrawablePadding(0);
					tvFollowState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.transparent, 0, 0, 0);
					tvFollowState.setTag(R.id.key_state, 1);
					// 关注表ID
					tvFollowState.setTag(R.id.key_id, avTopicsFollow.getObjectId());
					followStateChange = true;
				}
			}
		});
	}

	private void unfollow() {
		Object tag = tvFollowState.getTag(R.id.key_id);
		// A missing or non-String id tag makes the click do nothing. No request is sent.
		if (tag != null && tag instanceof String) {
			final String objectId = (String) tag;
			AVObject avTopicsFollow = AVObject.createWithoutData(TopicsFollow.CLASS_NAME, objectId);
			avTopicsFollow.deleteInBackground(new DeleteCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						tvFollowState.setText(R.string.concern);
						int padding = (int) getResources().getDimension(R.dimen.space_b_1_half);
						tvFollowState.setCompoundDrawablePadding(padding);
						tvFollowState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.plus_white, 0, 0, 0);
						tvFollowState.setTag(R.id.key_state, 0);
						// The id tag is cleared. The deleted id is kept in deletedFollowId for the
						// result of the "from_my_focus" case.
						tvFollowState.setTag(R.id.key_id, "");
						followStateChange = true;
						deletedFollowId = objectId;
					}
				}
			});
		}
	}
}
