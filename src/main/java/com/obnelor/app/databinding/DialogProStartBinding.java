/*
 * Holds typed references into the dialog_pro_start layout: a LinearLayout root and seven children,
 * namely two text-input fields, two buttons and three text views. Instances are built only through
 * bind, which walks the seven ids in a fixed order and stops at the first one that is not found.
 * The two inflate overloads differ only in whether a parent supplies layout params and receives
 * the root.
 */
package com.obnelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.obnelor.app.R;

public final class DialogProStartBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText proFileNameEditText;

  @NonNull
  public final MaterialButton proGeneratePasswordButton;

  @NonNull
  public final TextInputEditText proPasswordEditText;

  @NonNull
  public final TextView proPasswordInfoText;

  @NonNull
  public final TextView proStartInfoText;

  @NonNull
  public final TextView proStartStatsText;

  @NonNull
  public final MaterialButton proTogglePasswordButton;

  /**
   * Parameter order matches the lookup order in bind. The two TextInputEditText and two
   * MaterialButton arguments are told apart only by position, so swapping same-typed arguments
   * would still compile.
   */
  private DialogProStartBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText proFileNameEditText,
      @NonNull MaterialButton proGeneratePasswordButton,
      @NonNull TextInputEditText proPasswordEditText, @NonNull TextView proPasswordInfoText,
      @NonNull TextView proStartInfoText, @NonNull TextView proStartStatsText,
      @NonNull MaterialButton proTogglePasswordButton) {
    this.rootView = rootView;
    this.proFileNameEditText = proFileNameEditText;
    this.proGeneratePasswordButton = proGeneratePasswordButton;
    this.proPasswordEditText = proPasswordEditText;
    this.proPasswordInfoText = proPasswordInfoText;
    this.proStartInfoText = proStartInfoText;
    this.proStartStatsText = proStartStatsText;
    this.proTogglePasswordButton = proTogglePasswordButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProStartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With a non-null parent and attach false, the inflater builds the root's layout params from
    // that parent's type and leaves the parent's children unchanged until the optional addView.
    View root = inflater.inflate(R.layout.dialog_pro_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProStartBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.proFileNameEditText;
      TextInputEditText proFileNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (proFileNameEditText == null) {
        break missingId;
      }

      id = R.id.proGeneratePasswordButton;
      MaterialButton proGeneratePasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (proGeneratePasswordButton == null) {
        break missingId;
      }

      id = R.id.proPasswordEditText;
      TextInputEditText proPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (proPasswordEditText == null) {
        break missingId;
      }

      id = R.id.proPasswordInfoText;
      TextView proPasswordInfoText = ViewBindings.findChildViewById(rootView, id);
      if (proPasswordInfoText == null) {
        break missingId;
      }

      // Example: a layout with every view except proStartStatsText passes the first five checks
      // and breaks at the next one with id set to R.id.proStartStatsText, so the toggle button
      // lookup never runs.
      id = R.id.proStartInfoText;
      TextView proStartInfoText = ViewBindings.findChildViewById(rootView, id);
      if (proStartInfoText == null) {
        break missingId;
      }

      id = R.id.proStartStatsText;
      TextView proStartStatsText = ViewBindings.findChildViewById(rootView, id);
      if (proStartStatsText == null) {
        break missingId;
      }

      id = R.id.proTogglePasswordButton;
      MaterialButton proTogglePasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (proTogglePasswordButton == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed, so every field of the new binding is
      // non-null.
      return new DialogProStartBinding((LinearLayout) rootView, proFileNameEditText,
          proGeneratePasswordButton, proPasswordEditText, proPasswordInfoText, proStartInfoText,
          proStartStatsText, proTogglePasswordButton);
    }
    // Because id is reassigned before each lookup, it holds the id of the lookup that failed when
    // control arrives here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
