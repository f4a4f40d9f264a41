/*
 * Binds SearchContactActivity's views and listeners. The constructor looks up each required view
 * by id, stores it in the activity's field, and wires the list's item clicks and the ibLeft button
 * to the activity's handlers. unbind undoes all of this. The one-argument form binds against the
 * window's decor view, so it needs the content view to be set first.
 */
package io.stefan.tata.ui.message;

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

public class SearchContactActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which lets a second unbind detect the repeat and throw.
   */
  private SearchContactActivity target;

  /**
   * Held only so unbind can detach the listeners that were set on these views.
   */
  private View pinnedListViewRef;
  private View ibLeftRef;

  @UiThread
  public SearchContactActivity_ViewBinding(SearchContactActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SearchContactActivity_ViewBinding(final SearchContactActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws, naming the field and method given here, when the id is absent from
    // the layout. A layout missing any of these ids fails at bind time.
    view = Utils.findRequiredView(source, R.id.pinnedListView, "field 'pinnedListView' and method 'onItemClick'");
    target.pinnedListView = Utils.castView(view, R.id.pinnedListView, "field 'pinnedListView'", PinnedSectionListView.class);
    pinnedListViewRef = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position,
                              long id) {
        // Only the position reaches the activity. The parent, row view and row id are dropped.
        target.onItemClick(position);
      }
    });
    target.tvAlphabetTip = Utils.findRequiredViewAsType(source, R.id.tvAlphabetTip, "field 'tvAlphabetTip'", TextView.class);
    target.alphabetSideBar = Utils.findRequiredViewAsType(source, R.id.alphabetSideBar, "field 'alphabetSideBar'", AlphabetSideBar.class);
    target.rlContentView = Utils.findRequiredViewAsType(source, R.id.rlContentView, "field 'rlContentView'", RelativeLayout.class);
    target.llEmpty = Utils.findRequiredViewAsType(source, R.id.llEmpty, "field 'llEmpty'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.ibLeft, "method 'onClick'");
    ibLeftRef = view;
    // The debouncing listener ignores further clicks until the main thread has handled the current
    // one, so a quick double tap calls onClick once.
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
    SearchContactActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so any later unbind throws instead of running again.
    this.target = null;

    target.pinnedListView = null;
    target.tvAlphabetTip = null;
    target.alphabetSideBar = null;
    target.rlContentView = null;
    target.llEmpty = null;

    ((AdapterView<?>) pinnedListViewRef).setOnItemClickListener(null);
    pinnedListViewRef = null;
    ibLeftRef.setOnClickListener(null);
    ibLeftRef = null;
  }
}
