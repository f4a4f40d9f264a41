/*
 * Connects MySubordinatesActivity's views and listeners. The constructor finds each required view
 * by id, stores it in the activity's fields, and routes list item clicks to onItemClick(position)
 * and back-button clicks to onClick. It keeps its own references to the two views that have
 * listeners, so unbind can detach them. unbind may run only once, because a second call finds
 * target already cleared and throws.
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

public class MySubordinatesActivity_ViewBinding implements Unbinder {
  private MySubordinatesActivity target;

  private View pinnedListView;

  private View ibLeft;

  @UiThread
  public MySubordinatesActivity_ViewBinding(MySubordinatesActivity target) {
    // With only the activity given, the window's decor view is the root that all ids are looked up
    // under.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MySubordinatesActivity_ViewBinding(final MySubordinatesActivity target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method, and it appears in the error raised if the
    // id is not in the layout.
    view = Utils.findRequiredView(source, R.id.pinnedListView, "field 'pinnedListView' and method 'onItemClick'");
    target.pinnedListView = Utils.castView(view, R.id.pinnedListView, "field 'pinnedListView'", PinnedSectionListView.class);
    pinnedListView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the position reaches the activity; the parent, view and row id are dropped.
        target.onItemClick(position);
      }
    });
    target.tvAlphabetTip = Utils.findRequiredViewAsType(source, R.id.tvAlphabetTip, "field 'tvAlphabetTip'", TextView.class);
    target.alphabetSideBar = Utils.findRequiredViewAsType(source, R.id.alphabetSideBar, "field 'alphabetSideBar'", AlphabetSideBar.class);
    target.rlContentView = Utils.findRequiredViewAsType(source, R.id.rlContentView, "field 'rlContentView'", RelativeLayout.class);
    target.llEmpty = Utils.findRequiredViewAsType(source, R.id.llEmpty, "field 'llEmpty'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.ibLeft, "method 'onClick'");
    ibLeft = view;
    // DebouncingOnClickListener drops clicks that come in quick succession, so a double tap on
    // back calls onClick once.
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
    MySubordinatesActivity target = this.target;
    // target is cleared before the fields are, so a repeated unbind throws instead of running
    // again on a released activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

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
