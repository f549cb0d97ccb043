/*
 * Binds PreviewActivity's views to its fields and routes the six buttons to its click methods
 * through debouncing listeners. The constructor does all binding on the UI thread. It keeps each
 * clicked view so that unbind can detach its listener. Unbind then nulls every field, and a second
 * call throws.
 */
package com.bralalin.tab.preview;

import android.opengl.GLSurfaceView;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bralalin.tab.R;
import com.bralalin.tab.widget.DouziProgressView;

public class PreviewActivity_ViewBinding implements Unbinder {
  private PreviewActivity target;

  /**
   * Clicked views are kept only so unbind can detach their listeners.
   */
  private View viewEditBack;

  private View viewEditNext;

  private View viewEditNew;

  private View viewEditSave;

  private View viewEditMore;

  private View viewEditWeixin;

  @UiThread
  public PreviewActivity_ViewBinding(final PreviewActivity target, View source) {
    this.target = target;

    View view;
    // A missing id or a view of the wrong type throws at bind time, and the message names the
    // field.
    target.mGLSurfaceView = Utils.findRequiredViewAsType(source, R.id.gl_surface_view, "field 'mGLSurfaceView'", GLSurfaceView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.effect_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mSubContainer = Utils.findRequiredViewAsType(source, R.id.effect_sub_container, "field 'mSubContainer'", LinearLayout.class);
    target.mLayoutEdit = Utils.findRequiredViewAsType(source, R.id.layout_edit, "field 'mLayoutEdit'", ViewGroup.class);
    target.mLayoutEffects = Utils.findRequiredViewAsType(source, R.id.layout_effects, "field 'mLayoutEffects'", ViewGroup.class);
    target.mDouziProgressView = Utils.findRequiredViewAsType(source, R.id.douzi_progress_view, "field 'mDouziProgressView'", DouziProgressView.class);
    view = Utils.findRequiredView(source, R.id.iv_edit_back, "method 'onClickBack'");
    viewEditBack = view;
    // The debouncing listener drops further clicks until the main loop resets it, so a double tap
    // on back or save runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_edit_next, "method 'onClickNext'");
    viewEditNext = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickNext();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_edit_new, "method 'onClickNew'");
    viewEditNew = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickNew();
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_save, "method 'onClickSave'");
    viewEditSave = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSave();
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_more, "method 'onClickMore'");
    viewEditMore = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMore();
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_weixin, "method 'onClickWeixin'");
    viewEditWeixin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWeixin();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PreviewActivity target = this.target;
    // target is cleared first, so unbind succeeds once and every later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGLSurfaceView = null;
    target.mRecyclerView = null;
    target.mSubContainer = null;
    target.mLayoutEdit = null;
    target.mLayoutEffects = null;
    target.mDouziProgressView = null;

    // Detaching the listeners stops the views from keeping the activity reachable through the
    // click callbacks.
    viewEditBack.setOnClickListener(null);
    viewEditBack = null;
    viewEditNext.setOnClickListener(null);
    viewEditNext = null;
    viewEditNew.setOnClickListener(null);
    viewEditNew = null;
    viewEditSave.setOnClickListener(null);
    viewEditSave = null;
    viewEditMore.setOnClickListener(null);
    viewEditMore = null;
    viewEditWeixin.setOnClickListener(null);
    viewEditWeixin = null;
  }
}
