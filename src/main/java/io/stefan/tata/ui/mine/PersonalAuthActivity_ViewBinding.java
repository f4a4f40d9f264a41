/*
 * Connects PersonalAuthActivity's annotated fields and its click handler to views in the layout,
 * and later disconnects them. The constructor looks up each view by id, casts it to the field's
 * type and stores it in the activity. The three rows and the back button get listeners that
 * forward to the activity's onClick. Views with listeners are also kept here so that unbind can
 * detach them; after unbind the activity's fields are null, and a second unbind throws.
 */
package io.stefan.tata.ui.mine;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.stefan.tata.R;

public class PersonalAuthActivity_ViewBinding implements Unbinder {
  private PersonalAuthActivity target;

  /**
   * Held only so that unbind can remove this view's listener. The activity's field is nulled
   * separately.
   */
  private View rlIdentityAuthView;

  private View rlGodAuthView;

  private View realIDAuthView;

  /**
   * The back button has no field in the activity; this reference exists only so its listener can
   * be removed.
   */
  private View ibLeftView;

  @UiThread
  public PersonalAuthActivity_ViewBinding(PersonalAuthActivity target) {
    // With no explicit root, the window's decor view is searched, which contains the whole layout
    // set by setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PersonalAuthActivity_ViewBinding(final PersonalAuthActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with the given description when the id is absent, rather than
    // leaving a null field behind.
    view = Utils.findRequiredView(source, R.id.rlIdentityAuth, "field 'rlIdentityAuth' and method 'onClick'");
    target.rlIdentityAuth = Utils.castView(view, R.id.rlIdentityAuth, "field 'rlIdentityAuth'", RelativeLayout.class);
    rlIdentityAuthView = view;
    // DebouncingOnClickListener filters rapid repeat clicks before forwarding, so a quick double
    // tap does not reach onClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.tvPersonalAuthMark = Utils.findRequiredViewAsType(source, R.id.tvPersonalAuthMark, "field 'tvPersonalAuthMark'", ImageView.class);
    target.tvPersonalAuthStatus = Utils.findRequiredViewAsType(source, R.id.tvPersonalAuthStatus, "field 'tvPersonalAuthStatus'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rlGodAuth, "field 'rlGodAuth' and method 'onClick'");
    target.rlGodAuth = Utils.castView(view, R.id.rlGodAuth, "field 'rlGodAuth'", RelativeLayout.class);
    rlGodAuthView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.ivGodAuthMark = Utils.findRequiredViewAsType(source, R.id.ivGodAuthMark, "field 'ivGodAuthMark'", ImageView.class);
    target.tvGodAuthStatus = Utils.findRequiredViewAsType(source, R.id.tvGodAuthStatus, "field 'tvGodAuthStatus'", TextView.class);
    view = Utils.findRequiredView(source, R.id.realIDAuth, "field 'realIDAuth' and method 'onClick'");
    target.realIDAuth = Utils.castView(view, R.id.realIDAuth, "field 'realIDAuth'", RelativeLayout.class);
    realIDAuthView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.ivRealIDMark = Utils.findRequiredViewAsType(source, R.id.ivRealIDMark, "field 'ivRealIDMark'", ImageView.class);
    target.tvRealIdAuthStatus = Utils.findRequiredViewAsType(source, R.id.tvRealIdAuthStatus, "field 'tvRealIdAuthStatus'", TextView.class);
    // Only a listener is attached here, because the activity reaches the back button solely
    // through its id in onClick.
    view = Utils.findRequiredView(source, R.id.ibLeft, "method 'onClick'");
    ibLeftView = view;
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
    PersonalAuthActivity target = this.target;
    // The target is cleared on the first call, so calling unbind twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlIdentityAuth = null;
    target.tvPersonalAuthMark = null;
    target.tvPersonalAuthStatus = null;
    target.rlGodAuth = null;
    target.ivGodAuthMark = null;
    target.tvGodAuthStatus = null;
    target.realIDAuth = null;
    target.ivRealIDMark = null;
    target.tvRealIdAuthStatus = null;

    // Each listener captures the target, so removing them drops the views' last hold on the
    // activity.
    rlIdentityAuthView.setOnClickListener(null);
    rlIdentityAuthView = null;
    rlGodAuthView.setOnClickListener(null);
    rlGodAuthView = null;
    realIDAuthView.setOnClickListener(null);
    realIDAuthView = null;
    ibLeftView.setOnClickListener(null);
    ibLeftView = null;
  }
}
