/*
 * Holds typed references to the pro-mode screen: its own preview, record, stop, camera-switch,
 * files, decryptor and settings buttons, title, status, warning and settings-summary texts, and
 * regularModeButton. inflate builds R.layout.activity_pro and hands the root to bind. bind looks
 * up fifteen required ids and calls the private constructor only when all are present, so every
 * field of an instance is non-null. controlsLimit and controlsScroll use the same R.id constants
 * as the main screen, because resource ids are shared across the app. Each binding still finds
 * these views only within its own tree.
 */
package com.obnelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.obnelor.app.R;

@SuppressWarnings("all")
public final class ActivityProBinding implements ViewBinding {
  /**
   * Private behind getRoot, which returns it as a ConstraintLayout so callers need no cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A positioning helper that draws nothing, but still required: bind fails if the layout drops
   * it.
   */
  @NonNull
  public final Guideline controlsLimit;

  @NonNull
  public final NestedScrollView controlsScroll;

  @NonNull
  public final LinearLayout proBottomPanel;

  @NonNull
  public final MaterialButton proCameraSwitchButton;

  @NonNull
  public final MaterialButton proDecryptorButton;

  @NonNull
  public final MaterialButton proFilesButton;

  @NonNull
  public final PreviewView proPreviewView;

  @NonNull
  public final MaterialButton proRecordButton;

  @NonNull
  public final MaterialButton proSettingsButton;

  @NonNull
  public final TextView proSettingsSummaryText;

  @NonNull
  public final TextView proStatusText;

  @NonNull
  public final MaterialButton proStopButton;

  @NonNull
  public final TextView proTitleText;

  @NonNull
  public final TextView proWarningText;

  @NonNull
  public final MaterialButton regularModeButton;

  /**
   * Private, so bind is the only producer; it copies the views without checks because bind has
   * already ruled out nulls.
   */
  private ActivityProBinding(@NonNull ConstraintLayout rootView, @NonNull Guideline controlsLimit,
      @NonNull NestedScrollView controlsScroll, @NonNull LinearLayout proBottomPanel,
      @NonNull MaterialButton proCameraSwitchButton, @NonNull MaterialButton proDecryptorButton,
      @NonNull MaterialButton proFilesButton, @NonNull PreviewView proPreviewView,
      @NonNull MaterialButton proRecordButton, @NonNull MaterialButton proSettingsButton,
      @NonNull TextView proSettingsSummaryText, @NonNull TextView proStatusText,
      @NonNull MaterialButton proStopButton, @NonNull TextView proTitleText,
      @NonNull TextView proWarningText, @NonNull MaterialButton regularModeButton) {
    this.rootView = rootView;
    this.controlsLimit = controlsLimit;
    this.controlsScroll = controlsScroll;
    this.proBottomPanel = proBottomPanel;
    this.proCameraSwitchButton = proCameraSwitchButton;
    this.proDecryptorButton = proDecryptorButton;
    this.proFilesButton = proFilesButton;
    this.proPreviewView = proPreviewView;
    this.proRecordButton = proRecordButton;
    this.proSettingsButton = proSettingsButton;
    this.proSettingsSummaryText = proSettingsSummaryText;
    this.proStatusText = proStatusText;
    this.proStopButton = proStopButton;
    this.proTitleText = proTitleText;
    this.proWarningText = proWarningText;
    this.regularModeButton = regularModeButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, leaving the root's layout_ attributes unresolved until it is placed
   * in a container.
   */
  @NonNull
  public static ActivityProBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the result is the layout's own root rather than the parent,
    // which is what bind must receive.
    View root = inflater.inflate(R.layout.activity_pro, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Ids are checked in alphabetical order of their names, and the block is left at the first miss.
   * For example, with proSettingsButton absent, eight lookups succeed, id holds
   * R.id.proSettingsButton, the six later ids go unchecked, and the message names only that one. A
   * view with the right id but another class throws a ClassCastException at its assignment
   * instead.
   */
  @NonNull
  public static ActivityProBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.controlsLimit;
      Guideline controlsLimit = ViewBindings.findChildViewById(rootView, id);
      if (controlsLimit == null) {
        break missingId;
      }

      id = R.id.controlsScroll;
      NestedScrollView controlsScroll = ViewBindings.findChildViewById(rootView, id);
      if (controlsScroll == null) {
        break missingId;
      }

      id = R.id.proBottomPanel;
      LinearLayout proBottomPanel = ViewBindings.findChildViewById(rootView, id);
      if (proBottomPanel == null) {
        break missingId;
      }

      id = R.id.proCameraSwitchButton;
      MaterialButton proCameraSwitchButton = ViewBindings.findChildViewById(rootView, id);
      if (proCameraSwitchButton == null) {
        break missingId;
      }

      id = R.id.proDecryptorButton;
      MaterialButton proDecryptorButton = ViewBindings.findChildViewById(rootView, id);
      if (proDecryptorButton == null) {
        break missingId;
      }

      id = R.id.proFilesButton;
      MaterialButton proFilesButton = ViewBindings.findChildViewById(rootView, id);
      if (proFilesButton == null) {
        break missingId;
      }

      id = R.id.proPreviewView;
      PreviewView proPreviewView = ViewBindings.findChildViewById(rootView, id);
      if (proPreviewView == null) {
        break missingId;
      }

      id = R.id.proRecordButton;
      MaterialButton proRecordButton = ViewBindings.findChildViewById(rootView, id);
      if (proRecordButton == null) {
        break missingId;
      }

      id = R.id.proSettingsButton;
      MaterialButton proSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (proSettingsButton == null) {
        break missingId;
      }

      id = R.id.proSettingsSummaryText;
      TextView proSettingsSummaryText = ViewBindings.findChildViewById(rootView, id);
      if (proSettingsSummaryText == null) {
        break missingId;
      }

      id = R.id.proStatusText;
      TextView proStatusText = ViewBindings.findChildViewById(rootView, id);
      if (proStatusText == null) {
        break missingId;
      }

      id = R.id.proStopButton;
      MaterialButton proStopButton = ViewBindings.findChildViewById(rootView, id);
      if (proStopButton == null) {
        break missingId;
      }

      id = R.id.proTitleText;
      TextView proTitleText = ViewBindings.findChildViewById(rootView, id);
      if (proTitleText == null) {
        break missingId;
      }

      id = R.id.proWarningText;
      TextView proWarningText = ViewBindings.findChildViewById(rootView, id);
      if (proWarningText == null) {
        break missingId;
      }

      id = R.id.regularModeButton;
      MaterialButton regularModeButton = ViewBindings.findChildViewById(rootView, id);
      if (regularModeButton == null) {
        break missingId;
      }

      // The root is cast only after all fifteen lookups succeed; if the layout root is not a
      // ConstraintLayout, the failure is a ClassCastException.
      return new ActivityProBinding((ConstraintLayout) rootView, controlsLimit, controlsScroll,
          proBottomPanel, proCameraSwitchButton, proDecryptorButton, proFilesButton, proPreviewView,
          proRecordButton, proSettingsButton, proSettingsSummaryText, proStatusText, proStopButton,
          proTitleText, proWarningText, regularModeButton);
    }
    // Yields a name such as "com.obnelor.app:id/regularModeButton" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing means a returned binding never carries a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
