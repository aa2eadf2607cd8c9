/*
 * Holds typed references to the views of a screen with a title, two buttons, a three-item tab
 * strip and a view pager, so callers reach each view as a field instead of looking it up by ID. A
 * subclass collects the views from the inflated layout and hands them to the protected
 * constructor, which stores each one once in a final, non-null field.
 */
package com.galvoto.kiddocode.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.design.widget.TabItem;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvoto.kiddocode.ui.NonSwipeableViewPager;

abstract public class MainTabsBinding extends ViewDataBinding {
  @NonNull
  public final NonSwipeableViewPager container;
  @NonNull
  public final Button doneBtn;
  @NonNull
  public final Button moreBtn;
  @NonNull
  public final TabItem tabJointCalibration;
  @NonNull
  public final TabItem tabMotionEditor;
  @NonNull
  public final TabItem tabSettings;
  @NonNull
  public final TabLayout tabs;
  @NonNull
  public final TextView titleText;
  /**
   * localFieldCount goes straight to ViewDataBinding; the subclass here passes 0.
   */
  protected MainTabsBinding(DataBindingComponent bindingComponent, View root_, int localFieldCount,
      NonSwipeableViewPager container, Button doneBtn, Button moreBtn,
      TabItem tabJointCalibration, TabItem tabMotionEditor, TabItem tabSettings, TabLayout tabs,
      TextView titleText) {
    super(bindingComponent, root_, localFieldCount);
    this.container = container;
    this.doneBtn = doneBtn;
    this.moreBtn = moreBtn;
    this.tabJointCalibration = tabJointCalibration;
    this.tabMotionEditor = tabMotionEditor;
    this.tabSettings = tabSettings;
    this.tabs = tabs;
    this.titleText = titleText;
  }
}
