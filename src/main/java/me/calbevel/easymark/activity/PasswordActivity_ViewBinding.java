/*
 * Finds each required view in the source tree, stores it in the activity's fields and wires the
 * info view's click to showInfo; unbind later drops all of these references. A missing or wrongly
 * typed view makes construction fail, and the message names the field.
 */
package me.calbevel.easymark.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockView;

import me.calbevel.easymark.R;

/**
 * Binds PasswordActivity's views and its info click from the given root view, as its @BindView
 * and @OnClick annotations say (ButterKnife runs without its annotation processor).
 */
public class PasswordActivity_ViewBinding implements Unbinder {
  private PasswordActivity target;

  private View viewInfo;

  public PasswordActivity_ViewBinding(PasswordActivity target) {
    // Without an explicit root, the activity window's decor view is searched.
    this(target, target.getWindow().getDecorView());
  }

  public PasswordActivity_ViewBinding(final PasswordActivity target, View source) {
    this.target = target;

    View view;
    target.mIndicatorDots = Utils.findRequiredViewAsType(source, R.id.indicator_dots, "field 'mIndicatorDots'", IndicatorDots.class);
    target.mPinLockView = Utils.findRequiredViewAsType(source, R.id.pin_lock_view, "field 'mPinLockView'", PinLockView.class);
    target.mMessage = Utils.findRequiredViewAsType(source, R.id.msg, "field 'mMessage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.info, "field 'mInfo' and method 'showInfo'");
    target.mInfo = view;
    viewInfo = view;
    // The debouncing listener ignores clicks that follow one another too closely, so a quick
    // double tap does not run showInfo twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showInfo();
      }
    });
  }

  @Override
  public void unbind() {
    PasswordActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind throw instead of running twice.
    this.target = null;

    target.mIndicatorDots = null;
    target.mPinLockView = null;
    target.mMessage = null;
    target.mInfo = null;

    viewInfo.setOnClickListener(null);
    viewInfo = null;
  }
}
