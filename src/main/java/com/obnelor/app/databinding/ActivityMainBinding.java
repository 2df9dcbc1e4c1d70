/*
 * Holds typed references to the main screen: a CameraX preview surface, a scrollable control area,
 * a bottom panel, buttons and status texts. inflate builds R.layout.activity_main and hands the
 * root to bind. bind resolves thirteen required ids below the root and reaches the private
 * constructor only when all are found, so every field of a returned binding is non-null. The
 * layout's root must be a ConstraintLayout, or the final cast in bind fails.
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
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Exposed through getRoot with the ConstraintLayout type, so callers can use constraint-specific
   * calls on it without a cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView betaNoticeText;

  @NonNull
  public final LinearLayout bottomPanel;

  @NonNull
  public final MaterialButton cameraSwitchButton;

  /**
   * A guideline only positions other views and draws nothing, yet bind still requires it, so
   * removing it from the layout breaks binding for the whole screen.
   */
  @NonNull
  public final Guideline controlsLimit;

  @NonNull
  public final NestedScrollView controlsScroll;

  @NonNull
  public final MaterialButton decryptorButton;

  @NonNull
  public final MaterialButton filesButton;

  @NonNull
  public final MaterialButton languageButton;

  /**
   * Only the reference is held here; connecting a camera stream to this surface is up to the
   * caller.
   */
  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final MaterialButton proButton;

  @NonNull
  public final MaterialButton recordButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final MaterialButton stopButton;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull TextView betaNoticeText,
      @NonNull LinearLayout bottomPanel, @NonNull MaterialButton cameraSwitchButton,
      @NonNull Guideline controlsLimit, @NonNull NestedScrollView controlsScroll,
      @NonNull MaterialButton decryptorButton, @NonNull MaterialButton filesButton,
      @NonNull MaterialButton languageButton, @NonNull PreviewView previewView,
      @NonNull MaterialButton proButton, @NonNull MaterialButton recordButton,
      @NonNull TextView statusText, @NonNull MaterialButton stopButton) {
    this.rootView = rootView;
    this.betaNoticeText = betaNoticeText;
    this.bottomPanel = bottomPanel;
    this.cameraSwitchButton = cameraSwitchButton;
    this.controlsLimit = controlsLimit;
    this.controlsScroll = controlsScroll;
    this.decryptorButton = decryptorButton;
    this.filesButton = filesButton;
    this.languageButton = languageButton;
    this.previewView = previewView;
    this.proButton = proButton;
    this.recordButton = recordButton;
    this.statusText = statusText;
    this.stopButton = stopButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root's layout_ attributes are resolved only once the view is added to
   * a container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that the returned view is the layout root itself, which bind
    // then casts; when requested, attaching happens through addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups follow the alphabetical order of the id names, and the first miss ends the block. For
   * example, without languageButton, seven lookups succeed, id holds R.id.languageButton, and the
   * five later ids are never checked. A view with a matching id but another class causes a
   * ClassCastException at its assignment.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.betaNoticeText;
      TextView betaNoticeText = ViewBindings.findChildViewById(rootView, id);
      if (betaNoticeText == null) {
        break missingId;
      }

      id = R.id.bottomPanel;
      LinearLayout bottomPanel = ViewBindings.findChildViewById(rootView, id);
      if (bottomPanel == null) {
        break missingId;
      }

      id = R.id.cameraSwitchButton;
      MaterialButton cameraSwitchButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraSwitchButton == null) {
        break missingId;
      }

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

      id = R.id.decryptorButton;
      MaterialButton decryptorButton = ViewBindings.findChildViewById(rootView, id);
      if (decryptorButton == null) {
        break missingId;
      }

      id = R.id.filesButton;
      MaterialButton filesButton = ViewBindings.findChildViewById(rootView, id);
      if (filesButton == null) {
        break missingId;
      }

      id = R.id.languageButton;
      MaterialButton languageButton = ViewBindings.findChildViewById(rootView, id);
      if (languageButton == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.proButton;
      MaterialButton proButton = ViewBindings.findChildViewById(rootView, id);
      if (proButton == null) {
        break missingId;
      }

      id = R.id.recordButton;
      MaterialButton recordButton = ViewBindings.findChildViewById(rootView, id);
      if (recordButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.stopButton;
      MaterialButton stopButton = ViewBindings.findChildViewById(rootView, id);
      if (stopButton == null) {
        break missingId;
      }

      // The root cast runs only after every lookup has succeeded, so a root of the wrong type is
      // reported only when no child is missing.
      return new ActivityMainBinding((ConstraintLayout) rootView, betaNoticeText, bottomPanel,
          cameraSwitchButton, controlsLimit, controlsScroll, decryptorButton, filesButton,
          languageButton, previewView, proButton, recordButton, statusText, stopButton);
    }
    // Reports a name such as "com.obnelor.app:id/stopButton" rather than the number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
