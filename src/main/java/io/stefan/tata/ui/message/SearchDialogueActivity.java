/*
 * Searches the user's conversations as they type and opens the one tapped. Each edit cancels the
 * pending WaitRunnable on a main-thread Handler and schedules a new one 500 ms later. When it
 * runs, that runnable posts a DialogueSearchPayloadEvent on the EventBus. Results come back as a
 * DialogueSearchResultEvent, which fills or clears the list. The activity registers on the bus in
 * onPostCreate and unregisters in onDestroy.
 */
package io.stefan.tata.ui.message;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import cn.leancloud.chatkit.utils.LCIMConstants;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMConversation;

import io.stefan.tata.R;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po._User;
import io.stefan.tata.ui.mine.MerchantProfileActivity;
import io.stefan.tata.ui.mine.ProfileActivity;
import io.stefan.tata.util.DataUtil;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.util.event.DialogueSearchPayloadEvent;
import io.stefan.tata.util.event.DialogueSearchResultEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchDialogueActivity extends BaseActivity {

    @BindView(R.id.editText)
    EditText editText;
    @BindView(R.id.listView)
    ListView listView;

    private Handler mWaitHandler;
    private WaitRunnable mCurrentTask;
    private DialogueAdapter dialogueAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_dialogue_activity);
        ButterKnife.bind(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        init();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @OnClick(R.id.tvRight)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvRight:
                finish();
                break;
        }
    }

    @OnItemClick(R.id.listView)
    public void onItemClick(int index) {
        if (dialogueAdapter != null && !dialogueAdapter.isEmpty()) {
            AVIMConversation conversation = (AVIMConversation) dialogueAdapter.getItem(index);
            if (conversation != null) {
                // A user without a nickname is sent to a profile screen instead of the chat,
                // chosen by client type: "client" opens ProfileActivity and "merchant" opens
                // MerchantProfileActivity. Every such user sees the no-nickname toast, including
                // one whose type matches neither and who stays on this screen.
                if (DataUtil.getInstance().noNickname()) {
                    AVUser avUser = AVUser.getCurrentUser();
                    String clientType = avUser.getString(_User.CLIENT_TYPE);
                    if ("client".equals(clientType)) {
                        // 跳转到个人资料页面
                        startNextActivity(mContext, ProfileActivity.class);
                    } else if ("merchant".equals(clientType)) {
                        // 跳转到商家资料页面
                        startNextActivity(mContext, MerchantProfileActivity.class);
                    }
                    ToastUtil.showWrongToast(mContext, R.string.tip_no_nickname);
                } else {
                    // 跳转到对话界面
                    try {
                        Intent intent = new Intent();
                        intent.putExtra(LCIMConstants.CONVERSATION_ID, conversation.getConversationId());
                        // Only the conversation id is passed. The chat screen looks up the
                        // conversation itself.
                        startNextActivity(mContext, ConversationActivity.class, intent);
                    } catch (ActivityNotFoundException exception) {
                        // If the chat activity cannot be started, the failure is logged and the
                        // tap does nothing.
                        Log.i(LCIMConstants.LCIM_LOG_TAG, exception.toString());
                    }
                }
            }
        }
    }

    /**
     * 初始化
     */
    private void init() {
        // Created on the UI thread, so delayed searches run on the main looper. It must exist
        // before the watcher is added, because every edit posts through it.
        mWaitHandler = new Handler();
        editText.addTextChangedListener(mSearchTextWatcher);
    }

    private TextWatcher mSearchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Non-empty text schedules a search. Clearing the box empties the list at once and
            // sends no search event.
            if (!TextUtils.isEmpty(s)) {
                startWaitRunnable(s);
            } else {
                if (dialogueAdapter != null && !dialogueAdapter.isEmpty()) {
                    dialogueAdapter.clearData();
                    dialogueAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * 运行等待线程
     * @param s
     */
    private void startWaitRunnable(CharSequence s) {
        // Removing the pending task first means only text left unchanged for 500 ms is searched.
        // Example: typing "a", "ab", "abc" 100 ms apart posts one event, 500 ms after "abc".
        synchronized (this) {
            mWaitHandler.removeCallbacks(mCurrentTask);
            mCurrentTask = new WaitRunnable(s);
            mWaitHandler.postDelayed(mCurrentTask, 500);
        }
    }

    /**
     * 延迟发送搜索关键字事件
     */
    private class WaitRunnable implements Runnable {

        private CharSequence payload;

        WaitRunnable(CharSequence s) {
            payload = s;
        }

        @Override
        public void run() {
            // Runs on the main thread through mWaitHandler, carrying the text exactly as it stood
            // when it was scheduled.
            EventBus.getDefault().post(new DialogueSearchPayloadEvent(payload));
        }
    }

    /**
     * 对话搜索结果事件
     * @param resultEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DialogueSearchResultEvent resultEvent) {
        // The adapter is created on the first result that has entries and reused afterwards. A
        // result with nothing in it clears whatever list is shown.
        if (resultEvent.hasResult()) {
            if (dialogueAdapter == null) {
                dialogueAdapter = new DialogueAdapter(this, resultEvent.conversationList);
                listView.setAdapter(dialogueAdapter);
            } else {
                dialogueAdapter.setData(resultEvent.conversationList);
                dialogueAdapter.notifyDataSetChanged();
            }
        } else {
            if (dialogueAdapter != null) {
                dialogueAdapter.clearData();
                dialogueAdapter.notifyDataSetChanged();
            }
        }
    }
}
