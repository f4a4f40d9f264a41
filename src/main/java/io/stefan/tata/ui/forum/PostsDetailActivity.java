/*
 * Shows one forum post and its discussion: the post passed in the intent is fetched again with its
 * creator, the creator's detail and its images, and the callback then fills the author header,
 * follow button, post body, the current user's like state and a comment list with nested replies.
 * Likes, follows, comments, replies and deletions are background calls to the AVOS cloud SDK, and
 * their callbacks update the views. State that has to survive between clicks is kept in view tags
 * on tvLike and tvFollow and in the activity's fields. postsExtra collects the current like id and
 * comment count and is handed back to the caller when the screen is left.
 */
package io.stefan.tata.ui.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.avos.avoscloud.AVACL;
import com.avos.avoscloud.AVCloudQueryResult;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CloudQueryCallback;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FollowCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.common.PhotoViewActivity;
import io.stefan.tata.po.CommentsReplies;
import io.stefan.tata.po.Posts;
import io.stefan.tata.po.PostsComments;
import io.stefan.tata.po.PostsLikes;
import io.stefan.tata.po.UserDetail;
import io.stefan.tata.po._User;
import io.stefan.tata.ui.LoginActivity;
import io.stefan.tata.ui.vicinity.PersonalActivity;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.SoftKeyBoardUtil;
import io.stefan.tata.util.TimeUtil;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.util.event.FolloweeChangeEvent;
import io.stefan.tata.vo.PostsExtra;
import io.stefan.tata.widget.CenterDrawableTextView;
import io.stefan.tata.widget.FixedExpandableListView;
import io.stefan.tata.widget.FixedGridView;
import io.stefan.tata.widget.WriteBottomPop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Activity for the post detail screen. Views are bound in onCreate before onPostCreate loads data
 * into them, and every server call after the first fetch depends on avPosts and avPostsUser having
 * been set by loadData's callback.
 */
public class PostsDetailActivity extends BaseActivity {
    @BindView(R.id.ivGender)
    ImageView ivGender;
    @BindView(R.id.ivGod)
    ImageView ivGod;
    @BindView(R.id.ivIdentity)
    ImageView ivIdentity;
    @BindView(R.id.ivRealPerson)
    ImageView ivRealPerson;
    @BindView(R.id.ivAvatar)
    ImageView ivAvatar;
    @BindView(R.id.gridView)
    FixedGridView gridView;
    @BindView(R.id.fixedExpandableListView)
    FixedExpandableListView fixedExpandableListView;
    @BindView(R.id.tvName)
    TextView tvName;
    @BindView(R.id.tvFollow)
    TextView tvFollow;
    @BindView(R.id.tvTime)
    TextView tvTime;
    @BindView(R.id.tvPostsTitle)
    TextView tvPostsTitle;
    @BindView(R.id.tvContent)
    TextView tvContent;
    @BindView(R.id.tvComment)
    CenterDrawableTextView tvComment;
    @BindView(R.id.tvLike)
    CenterDrawableTextView tvLike;
    @BindView(R.id.llContent)
    LinearLayout llContent;
    @BindView(R.id.tvAge)
    TextView tvAge;
    /**
     * Set only in loadData's callback. Follow and unfollow, both ACL builders and the author-only
     * delete checks in the adapter all read it, and each of them is skipped while it is null.
     */
    private AVUser avPostsUser;//帖子发布者
    /**
     * Filled by loadUserDetail(String) the first time the user sends a comment and reused for
     * later comments. makeComment puts it on the current user object so that the new comment's
     * creator carries a detail for its list row.
     */
    private AVObject avCurrentUserDetail;//评论时需要

    private AVObject avPosts;//帖子
    private GridAdapter gridAdapter;
    private DataAdapter dataAdapter;
    /**
     * Reply author name cached after the first reply lookup. While it is non-empty, makeReply
     * saves replies directly without fetching the user again.
     */
    private String currentName;//回复时使用
    /**
     * Becomes true after any successful follow or unfollow. onBackPressed reads it to decide
     * whether to post a FolloweeChangeEvent.
     */
    private boolean isUserChangeFollow;//是否改变关注关系
    /**
     * Created in loadData only when the intent carries a post. increment and decrement recreate it
     * if it is missing, but makeComment and the adapter's decrement use it without a null check.
     */
    private PostsExtra postsExtra;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.posts_detail_activity);
        // Views are bound before onPostCreate runs initView and loadData, which write to them.
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // initView comes first, so the group click listener is in place before any comments can
        // arrive.
        initView();
        loadData();
    }

    @Override
    public void onBackPressed() {
        // A result is set once the post is known: its like id and comment count as they are now.
        // Otherwise the caller gets the default result.
        if (null != postsExtra) {
            Intent intent = new Intent();
            intent.putExtra("target", postsExtra);
            setResult(Activity.RESULT_OK, intent);
        }

        // Other screens learn about a follow change only through this event, which is posted once
        // on leaving and not at each toggle.
        if (isUserChangeFollow) {
            EventBus.getDefault().post(new FolloweeChangeEvent());
        }
        finish();
    }

    /**
     * A single handler for the back button, the avatar and the three action buttons. Like, comment
     * and follow each send a signed-out user to LoginActivity instead of acting.
     */
    @OnClick({R.id.ibLeft, R.id.ivAvatar, R.id.tvLike, R.id.tvFollow, R.id.tvComment})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                onBackPressed();
                break;

            case R.id.ivAvatar:
                if (null != avPostsUser) {
                    Intent intent = new Intent();
                    intent.putExtra("user", avPostsUser);
                    startNextActivity(mContext, PersonalActivity.class, intent);
                }
                break;

            case R.id.tvLike:
                AVUser avUser = AVUser.getCurrentUser();
                if (null == avUser) {
                    startNextActivity(mContext, LoginActivity.class);
                } else {
                    // The like state lives under key_state. It is 1 after queryPraise finds the
                    // user's like or after increment, and 0 after decrement or a failed lookup. It
                    // stays null when the post's count is zero, and null and 0 both lead to
                    // praise(). A tag of any other type does nothing.
                    Object tag = v.getTag(R.id.key_state);

                    if (null == tag) {
                        praise();
                    } else if (tag instanceof Integer) {
                        if (tag.equals(1)) {//点过赞
                            dispraise();
                        } else {
                            praise();
                        }
                    }
                }
                break;

            case R.id.tvComment:
                AVUser avCommenter = AVUser.getCurrentUser();
                if (null == avCommenter) {
                    startNextActivity(mContext, LoginActivity.class);
                } else {
                    showBottomPopForComment();
                }
                break;

            case R.id.tvFollow:
                AVUser avCurrentUser = AVUser.getCurrentUser();

                if (null == avCurrentUser) {
                    startNextActivity(mContext, LoginActivity.class);

                } else {
                    // tvFollow keeps its state in the unkeyed tag slot, which is set by
                    // queryFollow, follow and unfollow. 1 means the author is already followed and
                    // the click unfollows; anything else that is an Integer follows.
                    Object tag = v.getTag();
                    if (null == tag) {
                        follow();

                    } else if (tag instanceof Integer) {
                        if (tag.equals(1)) {//已关注
                            unfollow();
                        } else {
                            follow();
                        }
                    }
                }
                break;
        }
    }

    @OnItemClick(R.id.gridView)
    public void onItemClick(int pos) {
        // gridAdapter exists only when showPosts found at least one non-empty image URL, so a
        // click on an empty grid does nothing.
        if (null != gridAdapter && !gridAdapter.isEmpty()) {
            showImages(pos);
        }
    }

    private void initView() {
        setTitle(R.string.posts_detail);
        setTitleLeftButtonVisibility(View.VISIBLE);

        // Returning true consumes group clicks, so the list never collapses or expands on its own.
        // That is why setDataAdapter and addGroupToAdapter expand groups themselves.
        fixedExpandableListView.setOnGroupClickListener((parent, v, groupPosition, id) -> true);
    }

    private void loadData() {
        Intent intent = getIntent();
        if (null != intent) {
            // The incoming post only supplies the object id and the starting comment count. The
            // rest of the screen is filled from the fresh fetch below.
            avPosts = intent.getParcelableExtra("target");
            if (null != avPosts) {
                postsExtra = new PostsExtra();
                // The comment count is seeded from the passed object. It is then adjusted by +1
                // for each comment made here and by -1 for each comment deleted, and returned on
                // back.
                postsExtra.setCommentCount(avPosts.getInt(Posts.COMMENT_COUNT));
                AVQuery<AVObject> avQuery = new AVQuery<>(Posts.CLASS_NAME);

                // Only posts whose ACTIVE field is 0 match. A post with any other value comes back
                // as an error or a null object and takes the failure branch.
                avQuery.whereEqualTo(Posts.ACTIVE, 0);

                avQuery.include(Posts.CREATER);
                // Builds the dotted key "<CREATER>.<DETAIL>" so the creator's detail pointer is
                // loaded together with the creator in the same request.
                String key = String.format("%1$s.%2$s", Posts.CREATER, _User.DETAIL);
                avQuery.include(key);

                avQuery.include(Posts.IMAGES);

                // Caching applies only when the app-wide flag is on. The same three lines recur
                // for every query in this class.
                if (AppConstants.useCache) {
                    //设置缓存策略
                    avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
                    //设置缓存最长时间
                    avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
                }

                showProgressDialog(R.string.tip_loading);

                // Re-fetches the post by the id passed in the intent so the includes above are
                // loaded; on success the full object replaces avPosts. The loading dialog opened
                // above is dismissed in queryComment's callback on this path, or here when the
                // post has no creator.
                avQuery.getInBackground(avPosts.getObjectId(), new GetCallback<AVObject>() {
                    @Override
                    public void done(AVObject avObject, AVException e) {
                        // Success needs both no error and a non-null object. A null object without
                        // an error shows the generic load-fail toast.
                        if (null == e && null != avObject) {
                            avPosts = avObject;

                            avPostsUser = avObject.getAVUser(Posts.CREATER);
                            // Without a creator nothing is shown and the comment query never runs,
                            // so the dialog has to be closed here.
                            if (null != avPostsUser) {
                                //显示徽章认证
                                showAuthLevel(avPostsUser);
                                //查询是否关注
                                queryFollow(avPostsUser);
                                //显示帖子发布者信息
                                AVObject avUserDetail = avPostsUser.getAVObject(_User.DETAIL);
                                showUserDetail(avUserDetail, mContext);

                                //显示帖子信息
                                showPosts(avObject, mContext);
                                //查询点赞
                                queryPraise(avObject);
                                //查询评论
                                queryComment(avObject);

                                // The content container is made visible only after the header and
                                // body are filled. The comment and like lookups finish later and
                                // update it in place.
                                llContent.setVisibility(View.VISIBLE);
                            } else {
                                dismissProgressDialog();
                            }

                        } else {
                            dismissProgressDialog();
                            if (null != e) {
                                int code = e.getCode();
                                // Of the errors, only OBJECT_NOT_FOUND produces a toast. Any other
                                // error just closes the dialog and leaves the screen empty.
                                if (AVException.OBJECT_NOT_FOUND == code) {
                                    ToastUtil.showWrongToast(mContext, R.string.tip_not_found);

                                }
                            } else {
                                ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
                            }
                        }
                    }
                });
            }
        }
    }

    //徽章
    private void showAuthLevel(AVUser avUser) {
        // auth level picks the badges: 1 shows only ivIdentity, 2 only ivGod, 3 both, and any
        // other value neither. Every branch sets both views, so no earlier state remains.
        int authLevel = avUser.getInt(_User.AUTH_LEVEL);
        if (authLevel == 1) {//身份证
            //显示身份证徽章
            ivIdentity.setVisibility(View.VISIBLE);
            //隐藏佛光徽章
            ivGod.setVisibility(View.GONE);
        } else if (authLevel == 2) {
            //隐藏身份证徽章
            ivIdentity.setVisibility(View.GONE);
            //显示佛光徽章
            ivGod.setVisibility(View.VISIBLE);
        } else if (authLevel == 3) {
            //显示身份证徽章
            ivIdentity.setVisibility(View.VISIBLE);
            //显示佛光徽章
            ivGod.setVisibility(View.VISIBLE);
        } else {
            //隐藏身份证徽章
            ivIdentity.setVisibility(View.GONE);
            //隐藏佛光徽章
            ivGod.setVisibility(View.GONE);
        }

        // Real-person verification is a separate boolean and is shown independently of the auth
        // level.
        boolean isRealAuth = avUser.getBoolean(_User.PERSON_AUTH_CODE);
        if (isRealAuth) {//真人认证
            //显示真人认证徽章
            ivRealPerson.setVisibility(View.VISIBLE);
        } else {
            //隐藏真人认证徽章
            ivRealPerson.setVisibility(View.GONE);
        }
    }

    //查询是否关注
    private void queryFollow(AVUser avUser) {
        // Needs the post author. Called only after loadData has confirmed the author is non-null.
        if (null != avUser) {
            AVUser avCurrentUser = AVUser.getCurrentUser();
            // A signed-out viewer still sees the follow button with tag 0. The click handler sends
            // them to login before the tag is read.
            if (null == avCurrentUser) {
                tvFollow.setTag(0);
                tvFollow.setText(R.string.follow_posts_host);
                tvFollow.setVisibility(View.VISIBLE);
            } else {
                // Looks up the current user's followees filtered to the post author. A returned
                // row means the follow relation exists. The callback parameter shadows the
                // method's avUser.
                AVQuery<AVUser> avQuery = AVUser.followeeQuery(avCurrentUser.getObjectId(), AVUser.class);

                avQuery.whereEqualTo("followee", avUser);

                avQuery.getFirstInBackground(new GetCallback<AVUser>() {
                    @Override
                    public void done(AVUser avUser, AVException e) {
                        // On an error the tag and text are left unset and visibility is not
                        // touched, so the button shows whatever the layout gave it.
                        if (null == e) {
                            if (null != avUser) {//已关注
                                tvFollow.setTag(1);
                                tvFollow.setText(R.string.concerned);
                            } else {//未关注
                                tvFollow.setTag(0);
                                tvFollow.setText(R.string.follow_posts_host);
                            }
                            tvFollow.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    //关注
    private void follow() {
        AVUser avCurrentUser = AVUser.getCurrentUser();
        // Both users must be known. Without them the click does nothing and shows no message.
        if (null != avCurrentUser && null != avPostsUser) {
            avCurrentUser.followInBackground(avPostsUser.getObjectId(), new FollowCallback() {

                @Override
                public void done(AVObject object, AVException e) {
                    if (null == e) {
                        tvFollow.setTag(1);
                        tvFollow.setText(R.string.concerned);

                        isUserChangeFollow = true;
                        ToastUtil.showSquareToast(mContext, R.string.follow_success);
                    } else {
                        // For code 137 the button is switched to the followed state (tag 1 and
                        // concerned text) but shown with the already_followed toast, and
                        // isUserChangeFollow is not set.
                        if (e.getCode() == 137) {
                            tvFollow.setTag(1);
                            tvFollow.setText(R.string.concerned);

                            ToastUtil.showWrongToast(mContext, R.string.already_followed);
                        } else {
                            ToastUtil.showWrongToast(mContext, R.string.follow_fail);
                        }
                    }
                }
            });
        }
    }

    //取消关注
    private void unfollow() {
        AVUser avCurrentUser = AVUser.getCurrentUser();
        if (null != avCurrentUser && null != avPostsUser) {
            // On failure the tag and text keep the followed state, so another click tries to
            // unfollow again.
            avCurrentUser.unfollowInBackground(avPostsUser.getObjectId(), new FollowCallback() {

                @Override
                public void done(AVObject object, AVException e) {
                    if (null == e) {
                        tvFollow.setTag(0);
                        tvFollow.setText(R.string.follow_posts_host);

                        isUserChangeFollow = true;
                        ToastUtil.showSquareToast(mContext, R.string.unfollow_success);
                    } else {
                        ToastUtil.showWrongToast(mContext, R.string.unfollow_fail);
                    }
                }
            });
        }
    }

    //查询当前用户是否点赞
    private void queryPraise(AVObject avPosts) {
        // Runs only for a signed-in user. For a signed-out user no like tags are set, and the
        // click handler sends them to login before reading any tag.
        AVUser avUser = AVUser.getCurrentUser();
        if (null != avUser && null != avPosts) {
            int praise = avPosts.getInt(Posts.PRAISE);
            // A count of zero means no one has liked the post yet, so no lookup is made. Only the
            // count tag is stored, and key_state stays null, which onClick treats as not liked.
            if (praise == 0) {//这种是0的时候来设置tag，0的时候不做处理
                tvLike.setTag(R.id.key_count, praise);

            } else {
                // Looks for a PostsLikes row that links this user to this post. At most the first
                // one is used.
                AVQuery<AVObject> avQuery = new AVQuery<>(PostsLikes.CLASS_NAME);

                avQuery.whereEqualTo(PostsLikes.USER, avUser);
                avQuery.whereEqualTo(PostsLikes.POST, avPosts);

                avQuery.getFirstInBackground(new GetCallback<AVObject>() {
                    @Override
                    public void done(AVObject avObject, AVException e) {
                        // The count is stored on both paths, so increment and decrement start from
                        // the fetched value. For example, with praise 4 a later like shows 5.
                        tvLike.setTag(R.id.key_count, praise);

                        if ((null == e && null != avObject)) {//点过赞了
                            // The like row's id is kept so that dispraise can delete that row
                            // without another query. postsExtra carries the same id back to the
                            // caller.
                            tvLike.setTag(R.id.key_id, avObject.getObjectId());
                            postsExtra.setPostsLikesId(avObject.getObjectId());
                            tvLike.setTag(R.id.key_state, 1);

                            tvLike.setTextColor(getResources().getColor(R.color.color_orange));
                            tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_orange, 0, 0, 0);

                        } else {
                            // A lookup error is treated the same as "not liked": black icon and
                            // state 0.
                            tvLike.setTag(R.id.key_state, 0);

                            tvLike.setTextColor(getResources().getColor(R.color.text_color_dark_1st));
                            tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_black, 0, 0, 0);
                        }
                    }
                });
            }
        }
    }

    //点赞
    private void praise() {
        AVUser avUser = AVUser.getCurrentUser();
        if (null != avUser && null != avPosts) {
            // Each like is its own PostsLikes row that points to the user and the post. Unliking
            // deletes that row by id.
            AVObject avPostsLike = new AVObject(PostsLikes.CLASS_NAME);

            avPostsLike.put(PostsLikes.USER, avUser);
            avPostsLike.put(PostsLikes.POST, avPosts);

            // No second like is saved while this one is on its way.
            tvLike.setEnabled(false);
            avPostsLike.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    // The button is re-enabled on both outcomes. A failed save gives no toast and
                    // leaves the count and icon unchanged.
                    tvLike.setEnabled(true);
                    if (null == e) {
                        increment(avPostsLike);
                    }
                }
            });
        }
    }

    //count加一
    private void increment(AVObject avPostsLike) {
        // The saved row's id is stored so that a later dispraise can delete it. key_state 1 makes
        // the next click unlike.
        tvLike.setTag(R.id.key_id, avPostsLike.getObjectId());
        tvLike.setTag(R.id.key_state, 1);

        int count;
        // Adds one to the stored count, for example 5 becomes 6. Without a stored count (the like
        // lookup had not run) one is added to the post's count. A non-Integer tag resets it to 0.
        Object tag = tvLike.getTag(R.id.key_count);
        if (null == tag) {
            count = avPosts.getInt(Posts.PRAISE) + 1;
        } else if (tag instanceof Integer) {
            count = (int) tag;
            count = count + 1;
        } else {
            count = 0;
        }

        tvLike.setTag(R.id.key_count, count);
        tvLike.setText(String.valueOf(count));

        tvLike.setTextColor(getResources().getColor(R.color.color_orange));
        tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_orange, 0, 0, 0);

        // postsExtra can be missing only if the intent had no post. In that case avPosts is null
        // and praise would not have saved, so this guard is just a fallback.
        if (null == postsExtra) {
            postsExtra = new PostsExtra();
        }
        postsExtra.setPostsLikesId(avPostsLike.getObjectId());
    }

    //取消点赞
    private void dispraise() {
        // Needs the like row id from queryPraise or increment. Without a String id the click does
        // nothing.
        Object tagId = tvLike.getTag(R.id.key_id);
        if (null != tagId && tagId instanceof String) {
            // Builds a pointer holding only the id, which is enough for the delete call. No fetch
            // of the row is needed.
            AVObject avPostsLike = AVObject.createWithoutData(PostsLikes.CLASS_NAME, (String) tagId);

            avPostsLike.deleteInBackground(new DeleteCallback() {
                @Override
                public void done(AVException e) {
                    // The count and icon change only after the server confirms the delete. On
                    // failure nothing changes and no toast is shown.
                    if (null == e) {
                        //count减一
                        decrement();
                    }
                }
            });
        }
    }

    //count减一
    private void decrement() {
        // Setting state 0 first means the next click calls praise again.
        tvLike.setTag(R.id.key_state, 0);

        int count;
        // Subtracts one and clamps at zero. For example, 6 becomes 5 and 0 stays 0. A missing or
        // non-Integer tag gives 0.
        Object tag = tvLike.getTag(R.id.key_count);
        if (null == tag) {
            count = 0;
        } else if (tag instanceof Integer) {
            count = (int) tag;
            if (count >= 1) {
                count = count - 1;
            }
            if (count < 0) count = 0;
        } else {
            count = 0;
        }

        tvLike.setTag(R.id.key_count, count);
        tvLike.setText(String.valueOf(count));

        tvLike.setTextColor(getResources().getColor(R.color.text_color_dark_1st));
        tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_black, 0, 0, 0);

        if (null == postsExtra) {
            postsExtra = new PostsExtra();
        }
        // A null like id tells the caller that the post is no longer liked by this user.
        postsExtra.setPostsLikesId(null);
    }

    //显示帖子发布者信息
    private void showUserDetail(AVObject avUserDetail, Context context) {
        // With no detail object the header keeps its layout defaults: no avatar, name, gender or
        // age.
        if (null != avUserDetail) {
            //头像
            AVFile avFile = avUserDetail.getAVFile(UserDetail.AVATAR);
            // Falls back to the default avatar both when there is no file and when the file has an
            // empty URL.
            if (null != avFile) {
                String avatar = avFile.getUrl();
                if (!TextUtils.isEmpty(avatar)) {
                    GlideHelper.showAvatar(context, avatar, ivAvatar);
                } else {
                    GlideHelper.showLocalImageResource(context, R.drawable.lcim_default_avatar_icon, ivAvatar);
                }
            } else {
                GlideHelper.showLocalImageResource(context, R.drawable.lcim_default_avatar_icon, ivAvatar);
            }

            //性别
            String gender = avUserDetail.getString(UserDetail.GENDER);
            // Only the exact strings "female" and "male" change the icon. Any other value, or
            // null, leaves the layout's image.
            if ("female".equals(gender)) {
                ivGender.setImageResource(R.drawable.sex_famale);
            } else if ("male".equals(gender)) {
                ivGender.setImageResource(R.drawable.sex_male);
            }

            // 姓名
            String name = avUserDetail.getString(UserDetail.NAME);
            if (!TextUtils.isEmpty(name)) {
                tvName.setText(name);
            }

            //年龄
            Date birthDate = avUserDetail.getDate(UserDetail.BIRTHDAY);
            if (null != birthDate) {
                // The age is computed from the birth date by TimeUtil and put into the age_format
                // string. Without a birth date tvAge is left untouched.
                int age = TimeUtil.getAge(birthDate);
                tvAge.setText(context.getString(R.string.age_format, age));
            }
        }
    }

    //显示帖子信息
    private void showPosts(AVObject avPosts, Context context) {
        if (null != avPosts) {
            //创建时间
            Date createDate = avPosts.getCreatedAt();
            if (null != createDate) {
                // The creation time is passed to TimeUtil.convertTime in milliseconds. An empty
                // result leaves the layout text.
                String strTime = TimeUtil.convertTime(createDate.getTime());
                if (!TextUtils.isEmpty(strTime)) {
                    tvTime.setText(strTime);
                }
            }

            //标题
            String title = avPosts.getString(Posts.TITLE);
            if (!TextUtils.isEmpty(title)) {
                tvPostsTitle.setText(title);
            }

            //图片列表
            List<AVFile> avFiles = avPosts.getList(Posts.IMAGES);
            //显示图片列表
            if (null != avFiles && !avFiles.isEmpty()) {
                // Only files with non-empty URLs go into the list. The grid positions therefore
                // index this filtered list, which is the same list showImages hands to the viewer.
                List<String> imageUrls = new ArrayList<>();
                for (int i = 0; i < avFiles.size(); i++) {
                    AVFile avFile = avFiles.get(i);
                    String url = avFile.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        imageUrls.add(url);
                    }
                }
                // The grid is created and shown only when at least one usable URL remains.
                // Otherwise gridAdapter stays null and grid clicks are ignored.
                if (!imageUrls.isEmpty()) {
                    gridAdapter = new GridAdapter(this, imageUrls);
                    gridView.setAdapter(gridAdapter);
                    gridView.setVisibility(View.VISIBLE);
                }
            }

            //内容
            String content = avPosts.getString(Posts.CONTENT);
            if (!TextUtils.isEmpty(content)) {
                tvContent.setText(content);
            }

            //点赞
            int praise = avPosts.getInt(Posts.PRAISE);
            // The like count is written as text here. The matching count tag is set later by
            // queryPraise, or by increment when no tag exists.
            tvLike.setText(String.valueOf(praise));
        }
    }

    private void showImages(int position) {
        // The adapter's own list is passed along with the clicked index, so PhotoViewActivity
        // opens on the tapped image.
        ArrayList<String> imageUrls = gridAdapter.getData();

        Intent intent = new Intent();
        intent.putExtra("position", position);
        intent.putStringArrayListExtra("list", imageUrls);
        startNextActivity(mContext, PhotoViewActivity.class, intent);
    }

    private void showBottomPopForComment() {
        // A new pop is built on each click. Its send listener reads the text at the moment of
        // sending.
        WriteBottomPop pop = new WriteBottomPop(this);

        pop.setOnSendClickListener(editText -> {
            String content = editText.getEditableText().toString();
            // Empty text only shows a toast. Nothing is sent.
            if (TextUtils.isEmpty(content)) {
                ToastUtil.showWrongToast(mContext, R.string.tip_input_content);

            } else {
                // The first comment needs the user's detail loaded and goes through
                // loadUserDetail. Later comments reuse the cached avCurrentUserDetail.
                if (null == avCurrentUserDetail) {//获取@UserDetail@
                    loadUserDetail(content);
                } else {
                    makeComment(content);
                }
            }
        });

        pop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        SoftKeyBoardUtil.showSoftKeyboard(this);
    }

    private void loadUserDetail(String content) {
        AVUser avUser = AVUser.getCurrentUser();
        if (null != avUser) {
            // Fetches the current user again with the detail pointer included, because the cached
            // user object may not have its detail loaded.
            AVQuery<AVUser> avQuery = AVUser.getQuery();

            avQuery.include(_User.DETAIL);

            if (AppConstants.useCache) {
                //设置缓存策略
                avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
                //设置缓存最长时间
                avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
            }

            showProgressDialog(R.string.tip_posting);

            avQuery.getInBackground(avUser.getObjectId(), new GetCallback<AVUser>() {
                @Override
                public void done(AVUser avObject, AVException e) {
                    if (null == e && null != avObject) {
                        // A null detail is still cached and the comment is still made. The new row
                        // then shows the default avatar and an empty name.
                        avCurrentUserDetail = avObject.getAVObject(_User.DETAIL);
                        makeComment(content);
                    } else {
                        dismissProgressDialog();
                        ToastUtil.showWrongToast(mContext, R.string.tip_make_comment_fail);
                    }
                }
            });
        }
    }

    private void makeComment(String content) {
        AVUser avUser = AVUser.getCurrentUser();
        if (null != avUser) {
            AVObject avComment = new AVObject(PostsComments.CLASS_NAME);

            // The detail is attached to the user object before it is used as the creator, so
            // setGroupItem can read creater.detail for the new row without a fetch.
            avUser.put(_User.DETAIL, avCurrentUserDetail);
            avComment.put(PostsComments.CREATER, avUser);

            avComment.put(PostsComments.CONTENT, content);

            // Points the comment to the post by id only, so the full avPosts object does not have
            // to be saved with it.
            AVObject avTarget = AVObject.createWithoutData(Posts.CLASS_NAME, avPosts.getObjectId());
            avComment.put(PostsComments.POST, avTarget);

            //设置公共读权限，评论者和帖子发布者可写
            AVACL acl = new AVACL();
            acl.setPublicReadAccess(true);
            acl.setWriteAccess(avUser, true);
            if (null != avPostsUser) {
                acl.setWriteAccess(avPostsUser, true);
            }
            avComment.setACL(acl);

            // This dialog may already be showing from loadUserDetail. It is closed once, in the
            // callback below.
            showProgressDialog(R.string.tip_posting);
            avComment.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    dismissProgressDialog();
                    if (null == e) {
                        // The new comment goes to the top of the list, matching queryComment's
                        // newest-first order, and is expanded there.
                        addGroupToAdapter(avComment);
                        // Bumps the comment count returned to the caller. For example, a post that
                        // started with 3 reports 4.
                        postsExtra.setCommentCount(postsExtra.getCommentCount() + 1);
                        ToastUtil.showWrongToast(mContext, R.string.tip_make_comment_success);
                    } else {
                        ToastUtil.showWrongToast(mContext, R.string.tip_make_comment_fail);
                    }
                }
            });
        }
    }

    //查询评论列表
    private void queryComment(AVObject avPosts) {
        // Loads every comment of this post together with its creator, the creator's detail and its
        // replies array, so rows can be drawn without more queries.
        AVQuery<AVObject> avQuery = new AVQuery<>(PostsComments.CLASS_NAME);

        avQuery.include(PostsComments.CREATER);
        String key = String.format("%1$s.%2$s", PostsComments.CREATER, _User.DETAIL);
        avQuery.include(key);

        AVObject avTarget = AVObject.createWithoutData(Posts.CLASS_NAME, avPosts.getObjectId());
        avQuery.whereEqualTo(PostsComments.POST, avTarget);

        avQuery.include(PostsComments.REPLIES);

        // Newest first. addGroup later inserts new comments at index 0 to keep this order.
        avQuery.orderByDescending("createdAt");

        if (AppConstants.useCache) {
            //设置缓存策略
            avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
            //设置缓存最长时间
            avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
        }

        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // Closes the loading dialog opened in loadData. This is the normal end of the
                // initial load.
                dismissProgressDialog();
                // With no comments no adapter is created. The first comment made here creates one
                // through addGroupToAdapter.
                if (null == e && null != list && !list.isEmpty()) {
                    setDataAdapter(list);
                }
            }
        });
    }

    //对评论表态
    private void showBottomPopForReply(int groupPosition, AVObject avComment, String name) {
        WriteBottomPop pop = new WriteBottomPop(this);

        // The hint names the comment author, using the name the group row displayed, which can be
        // empty.
        String hint = getString(R.string.reply_to_format, name);
        pop.setEditTextHint(hint);

        pop.setOnSendClickListener(editText -> {
            String content = editText.getEditableText().toString();
            if (TextUtils.isEmpty(content)) {
                ToastUtil.showWrongToast(mContext, R.string.tip_input_content);


            } else {
                // groupPosition and avComment come from the row bound when the pop was opened.
                makeReply(groupPosition, content, avComment);
            }
        });

        pop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        SoftKeyBoardUtil.showSoftKeyboard(this);
    }

    private void makeReply(int groupPosition, String content, AVObject avComment) {
        AVUser avUser = AVUser.getCurrentUser();
        if (null != avUser) {
            // The name is fetched once per screen and then reused from currentName for every later
            // reply.
            if (TextUtils.isEmpty(currentName)) {
                loadUserDetail(groupPosition, content, avComment);
            } else {
                saveReply(groupPosition, content, currentName, avComment);
            }
        }
    }

    private void loadUserDetail(int groupPosition, String content, AVObject avComment) {
        AVUser avUser = AVUser.getCurrentUser();
        if (null != avUser) {
            // Same user-with-detail fetch as for comments, except that only the name is kept.
            AVQuery<AVUser> avQuery = AVUser.getQuery();

            avQuery.include(_User.DETAIL);

            if (AppConstants.useCache) {
                //设置缓存策略
                avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
                //设置缓存最长时间
                avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
            }

            showProgressDialog(R.string.tip_posting);

            avQuery.getInBackground(avUser.getObjectId(), new GetCallback<AVUser>() {
                @Override
                public void done(AVUser avObject, AVException e) {
                    if (null == e && null != avObject) {
                        AVObject avUserDetail = avObject.getAVObject(_User.DETAIL);
                        // Without a detail there is no name to store on the reply, so the reply is
                        // abandoned with a failure toast.
                        if (null != avUserDetail) {
                            currentName = avUserDetail.getString(UserDetail.NAME);
                            saveReply(groupPosition, content, currentName, avComment);
                        } else {
                            dismissProgressDialog();
                            ToastUtil.showWrongToast(mContext, R.string.tip_make_reply_fail);
                        }

                    } else {
                        dismissProgressDialog();
                        ToastUtil.showWrongToast(mContext, R.string.tip_make_reply_fail);
                    }
                }
            });
        }
    }

    private void saveReply(int groupPosition, String content, String name, AVObject avComment) {
        // The reply stores its author's name as a plain string, so child rows can show it without
        // loading the user.
        AVObject avReply = new AVObject(CommentsReplies.CLASS_NAME);

        avReply.put(CommentsReplies.CREATER, AVUser.getCurrentUser());

        avReply.put(CommentsReplies.CONTENT, content);

        avReply.put(CommentsReplies.NAME, name);

        // Links the reply to its parent comment object.
        avReply.put(CommentsReplies.COMMENT, avComment);

        //设置公共读权限，回复者和帖子发布者可写
        AVACL acl = new AVACL();
        acl.setPublicReadAccess(true);
        AVUser avCurrentUser = AVUser.getCurrentUser();
        if (null != avCurrentUser) {
            acl.setWriteAccess(avCurrentUser, true);
        }
        if (null != avPostsUser) {
            acl.setWriteAccess(avPostsUser, true);
        }
        avReply.setACL(acl);

        showProgressDialog(R.string.tip_posting);
        avReply.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // On success the reply is added only to the comment object held in memory: it
                // starts a new list when the comment had no replies, otherwise it is appended.
                if (null == e) {
                    dismissProgressDialog();
                    List<AVObject> replies = avComment.getList(PostsComments.REPLIES);
                    if (null == replies) {
                        List<AVObject> avReplies = new ArrayList<>();
                        avReplies.add(avReply);
                        dataAdapter.setChildren(groupPosition, avReplies);
                        dataAdapter.notifyDataSetChanged();
                    } else {
                        dataAdapter.addChild(groupPosition, avReply);
                        dataAdapter.notifyDataSetChanged();

                        ToastUtil.showWrongToast(mContext, R.string.tip_make_reply_success);
                    }
                } else {
                    dismissProgressDialog();
                    ToastUtil.showWrongToast(mContext, R.string.tip_make_reply_fail);
                }
            }
        });
    }

    private void setDataAdapter(List<AVObject> list) {
        // The first call creates the adapter, expands every group and adds the footer. Later calls
        // append groups.
        if (null == dataAdapter) {
            dataAdapter = new DataAdapter(this, list);
            fixedExpandableListView.setAdapter(dataAdapter);
            // Groups are expanded here because initView consumes group clicks, so the user cannot
            // expand them.
            for (int i = 0; i < list.size(); i++) {
                fixedExpandableListView.expandGroup(i, true);
            }

            // The footer is inflated with the list as parent but not attached (false), then added
            // as a footer view.
            View footer = LayoutInflater.from(this).inflate(R.layout.posts_detail_list_no_more, fixedExpandableListView, false);
            fixedExpandableListView.addFooterView(footer);

        } else {
            dataAdapter.addData(list);
            dataAdapter.notifyDataSetChanged();
        }
    }

    private void addGroupToAdapter(AVObject avObject) {
        // Covers a post that had no comments before this one was made: builds the adapter around
        // the single new comment.
        if (null == dataAdapter) {
            List<AVObject> list = new ArrayList<>();
            list.add(avObject);
            dataAdapter = new DataAdapter(this, list);

            fixedExpandableListView.setAdapter(dataAdapter);
            fixedExpandableListView.expandGroup(0, true);

            View footer = LayoutInflater.from(this).inflate(R.layout.posts_detail_list_no_more, fixedExpandableListView, false);
            fixedExpandableListView.addFooterView(footer);

        } else {
            // addGroup inserts at index 0, so the new comment is the group expanded next.
            dataAdapter.addGroup(avObject);
            dataAdapter.notifyDataSetChanged();
            fixedExpandableListView.expandGroup(0, true);
        }
    }

    /**
     * Holds the image view of one grid cell, stored in the cell's tag for reuse.
     */
    static class ViewHolder {
        @BindView(R.id.image)
        ImageView imageView;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Grid of post image URLs. It keeps its own copy of the list passed in, and getData exposes
     * that copy to showImages.
     */
    private class GridAdapter extends BaseAdapter {
        private ArrayList<String> items = new ArrayList<>();
        private Context context;

        GridAdapter(Context context, List<String> items) {
            this.context = context;
            this.items.addAll(items);
        }

        void setData(List<String> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        ArrayList<String> getData() {
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                convertView = LayoutInflater.from(context).inflate(R.layout.posts_detail_image_grid_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The recycled view is cleared before the new URL is loaded, and with an empty URL no
            // new load is started.
            GlideHelper.clear(context, holder.imageView);

            String url = (String) getItem(position);
            if (!TextUtils.isEmpty(url)) {
                GlideHelper.showSquareViewForLarge(context, url, holder.imageView);
            }

            return convertView;
        }
    }

    /**
     * Views of one comment row. tvComment shows the reply count or the comment label and opens the
     * reply pop.
     */
    static class GroupHolder {
        @BindView(R.id.ivAvatar)
        ImageView ivAvatar;
        @BindView(R.id.tvName)
        TextView tvName;
        @BindView(R.id.tvTime)
        TextView tvTime;
        @BindView(R.id.tvContent)
        TextView tvContent;
        @BindView(R.id.tvComment)
        TextView tvComment;

        GroupHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Views of one reply row: the stored author name and the text.
     */
    static class ChildHolder {
        @BindView(R.id.tvName)
        TextView tvName;
        @BindView(R.id.tvContent)
        TextView tvContent;

        ChildHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Expandable list where each group is a comment object and its children are read from that
     * comment's REPLIES list at each call. Adding or removing a child therefore changes the
     * comment object itself, and notifyDataSetChanged must follow.
     */
    private class DataAdapter extends BaseExpandableListAdapter {
        private List<AVObject> mGroups = new ArrayList<>();
        private Context context;

        private DataAdapter(Context context, List<AVObject> groups) {
            this.context = context;
            // The adapter keeps its own list, so inserting or removing groups does not change the
            // list passed by queryComment.
            mGroups.clear();
            mGroups.addAll(groups);
        }

        void addGroup(AVObject avComment) {
            // New groups go to the front to match the newest-first order of the query.
            mGroups.add(0, avComment);
        }

        void removeGroup(int position) {
            int size = getGroupCount();

            // An index equal to or past the end is ignored.
            if (position < size) {
                mGroups.remove(position);
            }
        }

        /**
         * Appends to the comment's replies list, creating a list when there is none, and writes
         * the list back into the comment.
         */
        void addChild(int groupPosition, AVObject avReply) {
            AVObject avComment = getGroup(groupPosition);
            if (null != avComment) {
                List<AVObject> avReplies = avComment.getList(PostsComments.REPLIES);
                if (null == avReplies) {
                    avReplies = new ArrayList<>();
                }
                avReplies.add(avReply);
                avComment.put(PostsComments.REPLIES, avReplies);
            }
        }

        void setChildren(int groupPosition, List<AVObject> avReplies) {
            AVObject avComment = getGroup(groupPosition);
            if (null != avComment) {
                // Replaces the comment's replies with the given list.
                avComment.put(PostsComments.REPLIES, avReplies);
            }
        }

        void removeChild(int groupPosition, int childPosition) {
            AVObject avComment = getGroup(groupPosition);
            if (null != avComment) {
                List<AVObject> avReplies = avComment.getList(PostsComments.REPLIES);
                // Removes a reply only when the index is below the list size.
                if (null != avReplies && !avReplies.isEmpty() && childPosition < avReplies.size()) {
                    avReplies.remove(childPosition);
                }
            }
        }

        public void addData(List<AVObject> items) {
            mGroups.addAll(items);
        }

        public List<AVObject> getData() {
            return mGroups;
        }

        public void setData(List<AVObject> groups) {
            // Uses the given list itself instead of copying it, unlike the constructor and
            // addData.
            mGroups = groups;
        }

        @Override
        public int getGroupCount() {
            return mGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A comment with no replies field or an empty list has zero children.
            if (null != mGroups && !mGroups.isEmpty()) {
                AVObject avComment = getGroup(groupPosition);
                if (null != avComment) {
                    List<AVObject> avReplies = avComment.getList(PostsComments.REPLIES);

                    return null != avReplies && !avReplies.isEmpty() ? avReplies.size() : 0;
                }

                return 0;
            }

            return 0;
        }

        @Override
        public AVObject getGroup(int groupPosition) {
            return mGroups.get(groupPosition);
        }

        @Override
        public AVObject getChild(int groupPosition, int childPosition) {
            AVObject avComment = getGroup(groupPosition);
            if (null != avComment) {
                List<AVObject> avReplies = avComment.getList(PostsComments.REPLIES);

                if (null != avReplies && !avReplies.isEmpty()) {
                    // A replies entry that is not an AVObject yields null, and setChildItem then
                    // leaves that row's views as they were.
                    Object object = avReplies.get(childPosition);
                    return object instanceof AVObject ? (AVObject) object : null;
                }

                return null;
            }

            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The group id comes from the comment's object id. hasStableIds returns true on the
            // basis of these ids.
            return getGroup(groupPosition).getObjectId().hashCode();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupHolder holder;
            if (null == convertView) {
                convertView = LayoutInflater.from(context).inflate(R.layout.posts_detail_list_group, parent, false);
                holder = new GroupHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (GroupHolder) convertView.getTag();
            }

            // Data is bound first. The long-press listener is then set again on each bind so it
            // carries this row's current groupPosition.
            setGroupItem(groupPosition, holder);

            convertView.setOnLongClickListener(v -> {
                AVUser avUser = AVUser.getCurrentUser();
                if (null != avUser) {
                    deleteGroup(groupPosition, context);
                }
                // Returning false leaves the long click unconsumed. deleteGroup itself decides
                // whether a dialog appears.
                return false;
            });

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder holder;
            if (null == convertView) {
                convertView = LayoutInflater.from(context).inflate(R.layout.posts_detail_list_child, parent, false);
                holder = new ChildHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (ChildHolder) convertView.getTag();
            }

            // Like the group row, the listener is set on each bind so the positions match the row
            // now shown.
            setChildItem(groupPosition, childPosition, holder);

            convertView.setOnLongClickListener(v -> {
                AVUser avUser = AVUser.getCurrentUser();
                if (null != avUser) {
                    deleteChild(groupPosition, childPosition, context);
                }
                return false;
            });

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        private void setGroupItem(int groupPosition, GroupHolder holder) {
            AVObject avComment = getGroup(groupPosition);
            // Each branch of the creator checks sets both avatar and name, so a recycled row never
            // keeps the previous comment's author.
            if (null != avComment) {
                AVUser avUser = avComment.getAVUser(PostsComments.CREATER);
                if (null != avUser) {
                    AVObject avUserDetail = avUser.getAVObject(_User.DETAIL);
                    if (null != avUserDetail) {
                        //头像
                        AVFile avFile = avUserDetail.getAVFile(UserDetail.AVATAR);
                        if (null != avFile) {
                            String avatar = avFile.getUrl();
                            if (!TextUtils.isEmpty(avatar)) {
                                GlideHelper.showAvatar(context, avatar, holder.ivAvatar);
                            } else {
                                GlideHelper.showLocalImageResource(context, R.drawable.lcim_default_avatar_icon, holder.ivAvatar);
                            }
                        } else {
                            GlideHelper.showLocalImageResource(context, R.drawable.lcim_default_avatar_icon, holder.ivAvatar);
                        }

                        // 姓名
                        String name = avUserDetail.getString(UserDetail.NAME);
                        if (!TextUtils.isEmpty(name)) {
                            holder.tvName.setText(name);
                        } else {
                            holder.tvName.setText("");
                        }
                    } else {
                        GlideHelper.showLocalImageResource(context, R.drawable.lcim_default_avatar_icon, holder.ivAvatar);
                        holder.tvName.setText("");
                    }
                } else {
                    GlideHelper.showLocalImageResource(context, R.drawable.lcim_default_avatar_icon, holder.ivAvatar);
                    holder.tvName.setText("");
                }

                //创建时间
                Date createDate = avComment.getCreatedAt();
                if (null != createDate) {
                    String strTime = TimeUtil.convertTime(createDate.getTime());
                    if (!TextUtils.isEmpty(strTime)) {
                        holder.tvTime.setText(strTime);
                    } else {
                        holder.tvTime.setText("");
                    }
                }

                //内容
                String content = avComment.getString(PostsComments.CONTENT);
                if (!TextUtils.isEmpty(content)) {
                    holder.tvContent.setText(content);
                } else {
                    holder.tvContent.setText("");
                }

                // Shows the reply count. For example, 2 replies show "2", and none shows the
                // comment label.
                int count = getChildrenCount(groupPosition);
                if (count > 0) {
                    holder.tvComment.setText(String.valueOf(count));
                } else {
                    holder.tvComment.setText(R.string.comment);
                }

                // The reply click reads the name from the row text, so it uses whatever name was
                // bound, including an empty one.
                holder.tvComment.setOnClickListener(v -> {
                    AVUser avCurrentUser = AVUser.getCurrentUser();
                    if (null == avCurrentUser) {
                        startNextActivity(mContext, LoginActivity.class);
                    } else {
                        String name = holder.tvName.getText().toString();
                        showBottomPopForReply(groupPosition, avComment, name);
                    }
                });

            }
        }

        private void deleteGroup(int groupPosition, Context context) {
            AVUser avCurrentUser = AVUser.getCurrentUser();
            // Only the post author can delete comments. The check compares the current user's
            // object id with the author's.
            if (null != avCurrentUser && null != avPostsUser
                    && TextUtils.equals(avCurrentUser.getObjectId(), avPostsUser.getObjectId())) {
                AVObject avComment = getGroup(groupPosition);
                if (null != avComment) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    // Any item chosen in the dialog starts the delete, because which is not read.
                    builder.setItems(R.array.comment_array, (dialog, which) -> {
                        List<AVObject> avReplies = avComment.getList(PostsComments.REPLIES);
                        showProgressDialog(R.string.tip_deleting);
                        // Replies are deleted before their comment, and a failure stops the chain
                        // with the comment still in place.
                        if (null != avReplies && !avReplies.isEmpty()) {
                            deleteReplies(groupPosition, avReplies, avComment.getObjectId());
                        } else {
                            deleteComment(groupPosition, avComment.getObjectId());
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        private void deleteReplies(int groupPosition, List<AVObject> avReplies, String commentId) {
            // Copies the replies into a separate list before passing them to the batch delete.
            List<AVObject> avObjects = new ArrayList<>();
            for (int i = 0; i < avReplies.size(); i++) {
                AVObject avObject = avReplies.get(i);
                avObjects.add(avObject);
            }

            AVObject.deleteAllInBackground(avObjects, new DeleteCallback() {
                @Override
                public void done(AVException e) {
                    if (null == e) {
                        // The comment is deleted only after all its replies were deleted without
                        // error.
                        deleteComment(groupPosition, commentId);

                    } else {
                        dismissProgressDialog();
                        ToastUtil.showWrongToast(mContext, R.string.tip_delete_fail);
                    }
                }
            });
        }

        private void deleteComment(int groupPosition, String commentId) {
            // Runs a cloud query built from the delete_from_cloud_format string, filled with the
            // class name and the comment id.
            String sql = context.getString(R.string.delete_from_cloud_format, PostsComments.CLASS_NAME, commentId);

            AVQuery.doCloudQueryInBackground(sql, new CloudQueryCallback<AVCloudQueryResult>() {
                @Override
                public void done(AVCloudQueryResult avCloudQueryResult, AVException e) {
                    if (null == e) {
                        // Calls the adapter's own decrement(int), not the activity's no-argument
                        // like decrement.
                        decrement(groupPosition);
                    } else {
                        dismissProgressDialog();
                        ToastUtil.showWrongToast(mContext, R.string.tip_delete_fail);
                    }
                }
            });
        }

        private void decrement(int groupPosition) {
            dismissProgressDialog();

            // The row is removed only after the server delete succeeds, and the count returned to
            // the caller drops by one, for example 4 to 3.
            removeGroup(groupPosition);
            notifyDataSetChanged();
            postsExtra.setCommentCount(postsExtra.getCommentCount() - 1);
        }

        private void setChildItem(int groupPosition, int childPosition, ChildHolder holder) {
            AVObject avReply = getChild(groupPosition, childPosition);
            // A null reply leaves the recycled row's name and text unchanged.
            if (null != avReply) {
                //名称
                String name = avReply.getString(CommentsReplies.NAME);
                if (!TextUtils.isEmpty(name)) {
                    holder.tvName.setText(name);
                } else {
                    holder.tvName.setText("");
                }

                //内容
                String content = avReply.getString(CommentsReplies.CONTENT);
                if (!TextUtils.isEmpty(content)) {
                    holder.tvContent.setText(content);
                } else {
                    holder.tvContent.setText("");
                }
            }
        }

        private void deleteChild(int groupPosition, int childPosition, Context context) {
            AVUser avCurrentUser = AVUser.getCurrentUser();
            // Same author-only rule as deleteGroup. Other users' long presses do nothing.
            if (null != avCurrentUser && null != avPostsUser
                    && TextUtils.equals(avCurrentUser.getObjectId(), avPostsUser.getObjectId())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // Any item chosen deletes the reply at the positions captured when the row was
                // bound.
                builder.setItems(R.array.replay_array, (dialog, which) -> {
                    deleteReply(groupPosition, childPosition);
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        private void deleteReply(int groupPosition, int childPosition) {
            AVObject avReply = getChild(groupPosition, childPosition);
            if (null != avReply) {
                String replyId = avReply.getObjectId();
                // The same delete format string as deleteComment, here with the reply class and
                // the reply's id.
                String sql = context.getString(R.string.delete_from_cloud_format, CommentsReplies.CLASS_NAME, replyId);

                showProgressDialog(R.string.tip_deleting);
                AVQuery.doCloudQueryInBackground(sql, new CloudQueryCallback<AVCloudQueryResult>() {
                    @Override
                    public void done(AVCloudQueryResult avCloudQueryResult, AVException e) {
                        dismissProgressDialog();
                        if (null == e) {
                            // On success the reply is removed from the comment's in-memory list by
                            // position and the list is redrawn.
                            removeChild(groupPosition, childPosition);
                            notifyDataSetChanged();
                        } else {
                            ToastUtil.showWrongToast(mContext, R.string.tip_delete_fail);
                        }
                    }
                });
            }
        }

    }
}
