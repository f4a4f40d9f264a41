/*
 * Hosts the four bottom tabs and keeps the message tab's label in step with unread-notice events.
 * Each checked radio button maps to a tab index from 0 to 3. setTab hides the visible fragment and
 * then shows, or on the first visit adds, the chosen one, tagged "tab" plus its index. EventBus
 * registration and location start in onCreate and are undone in onDestroy.
 */
package io.stefan.tata.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import butterknife.BindView;
import butterknife.ButterKnife;
import io.stefan.tata.R;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.ui.forum.ForumFragment;
import io.stefan.tata.ui.message.MessageFragment;
import io.stefan.tata.ui.mine.MineFragment;
import io.stefan.tata.ui.vicinity.VicinityFragment;
import io.stefan.tata.util.BDLocationUtil;
import io.stefan.tata.util.event.NoticeUnreadCountEvent;

/**
 * 主界面：附近、论坛、消息、我的四个标签，底部标签栏切换。
 * Each tab's fragment is added once and then shown or hidden, so it keeps its list and position.
 */
public class MainActivity extends BaseActivity {

    @BindView(R.id.rgTabs)
    RadioGroup rgTabs;
    @BindView(R.id.rbTabMessage)
    RadioButton rbTabMessage;

    /**
     * -1 means no tab is shown yet; the lookup of "tab-1" then finds nothing, so the first setTab
     * hides nothing.
     */
    private int currentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        // 定位：距离和附近筛选读取 DataUtil 中保存的位置
        BDLocationUtil.getInstance().init(getApplicationContext());

        rgTabs.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rbTabForum:
                    setTab(1);
                    break;
                case R.id.rbTabMessage:
                    setTab(2);
                    break;
                case R.id.rbTabMine:
                    setTab(3);
                    break;
                // Any id not listed, including the vicinity button, maps to tab 0.
                default:
                    setTab(0);
                    break;
            }
        });
        // Checking after the listener is attached is what opens the first tab, through setTab(0).
        rgTabs.check(R.id.rbTabVicinity);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        BDLocationUtil.getInstance().close();
        super.onDestroy();
    }

    private void setTab(int position) {
        // Reselecting the current tab does nothing, so no empty transaction is committed.
        if (position == currentTab) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment current = fragmentManager.findFragmentByTag("tab" + currentTab);
        if (current != null) {
            transaction.hide(current);
        }
        Fragment fragment = fragmentManager.findFragmentByTag("tab" + position);
        if (fragment == null) {
            transaction.add(R.id.container, newTab(position), "tab" + position);
        } else {
            transaction.show(fragment);
        }
        transaction.commit();
        // Updated after commit, so the next call hides this fragment.
        currentTab = position;
    }

    private Fragment newTab(int position) {
        switch (position) {
            case 1:
                return ForumFragment.newInstance();
            case 2:
                return MessageFragment.newInstance();
            case 3:
                return MineFragment.newInstance();
            default:
                return VicinityFragment.newInstance();
        }
    }

    /**
     * 消息标签上显示未读数
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NoticeUnreadCountEvent event) {
        if (event.count > 0) {
            // For example, a count of 3 fills the formatted label with 3, and a count of zero or
            // below restores the plain label.
            rbTabMessage.setText(getString(R.string.tab_message_count, event.count));
        } else {
            rbTabMessage.setText(R.string.tab_message);
        }
    }
}
