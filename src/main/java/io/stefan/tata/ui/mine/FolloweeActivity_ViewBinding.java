/*
 * Connects FolloweeActivity to its layout using the ButterKnife Utils helpers. The constructor
 * looks up the list, alphabet tip, side bar, content and empty views and stores them in the
 * activity's fields. It routes list item clicks to target.onItemClick with the position, and
 * left-button taps to target.onClick through a debouncing listener. The binding keeps its own
 * references to the two views that got listeners so unbind can detach them later. unbind must
 * follow construction and can run only once.
 */
package io.stefan.tata.ui.mine;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.stefan.tata.R;
import io.stefan.tata.widget.AlphabetSideBar;
import io.stefan.tata.widget.PinnedSectionListView;

public class FolloweeActivity_ViewBinding implements Unbinder {
  private FolloweeActivity target;

  private View pinnedListView;

  private View ibLeft;

  @UiThread
  public FolloweeActivity_ViewBinding(FolloweeActivity target) {
    // The window's decor view is the search root, so the content view must already be set; a
    // missing id makes the lookup fail with the quoted description.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FolloweeActivity_ViewBinding(final FolloweeActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.pinnedListView, "field 'pinnedListView' and method 'onItemClick'");
    target.pinnedListView = Utils.castView(view, R.id.pinnedListView, "field 'pinnedListView'", PinnedSectionListView.class);
    // The raw view is kept here because unbind nulls target.pinnedListView before it removes the
    // item listener.
    pinnedListView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the position is passed on; the parent, clicked row view and id are dropped.
        target.onItemClick(position);
      }
    });
    target.tvAlphabetTip = Utils.findRequiredViewAsType(source, R.id.tvAlphabetTip, "field 'tvAlphabetTip'", TextView.class);
    target.alphabetSideBar = Utils.findRequiredViewAsType(source, R.id.alphabetSideBar, "field 'alphabetSideBar'", AlphabetSideBar.class);
    target.rlContentView = Utils.findRequiredViewAsType(source, R.id.rlContentView, "field 'rlContentView'", RelativeLayout.class);
    target.llEmpty = Utils.findRequiredViewAsType(source, R.id.llEmpty, "field 'llEmpty'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.ibLeft, "method 'onClick'");
    ibLeft = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FolloweeActivity target = this.target;
    // target is cleared first, so a second unbind throws here instead of working on already nulled
    // fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The activity's fields are nulled before the listeners are detached; the list listener is
    // removed through this binding's own pinnedListView reference.
    target.pinnedListView = null;
    target.tvAlphabetTip = null;
    target.alphabetSideBar = null;
    target.rlContentView = null;
    target.llEmpty = null;

    ((AdapterView<?>) pinnedListView).setOnItemClickListener(null);
    pinnedListView = null;
    ibLeft.setOnClickListener(null);
    ibLeft = null;
  }
}
