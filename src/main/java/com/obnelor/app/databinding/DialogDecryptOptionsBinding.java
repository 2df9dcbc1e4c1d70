/*
 * Turns the decrypt-options dialog layout into an object holding its LinearLayout root and five
 * typed child views. inflate creates the view tree and hands it to bind, which resolves the
 * children by id in a fixed order. The resulting fields are final, so one instance describes
 * exactly one inflated tree for its lifetime.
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

public final class DialogDecryptOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText decryptFileNameEditText;

  @NonNull
  public final TextView decryptInfoText;

  @NonNull
  public final TextInputEditText decryptPasswordEditText;

  @NonNull
  public final TextView decryptStatsText;

  @NonNull
  public final MaterialButton decryptTogglePasswordButton;

  private DialogDecryptOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText decryptFileNameEditText, @NonNull TextView decryptInfoText,
      @NonNull TextInputEditText decryptPasswordEditText, @NonNull TextView decryptStatsText,
      @NonNull MaterialButton decryptTogglePasswordButton) {
    this.rootView = rootView;
    this.decryptFileNameEditText = decryptFileNameEditText;
    this.decryptInfoText = decryptInfoText;
    this.decryptPasswordEditText = decryptPasswordEditText;
    this.decryptStatsText = decryptStatsText;
    this.decryptTogglePasswordButton = decryptTogglePasswordButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater creates no layout params for the root; whoever later adds it to a
   * container supplies them.
   */
  @NonNull
  public static DialogDecryptOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDecryptOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_decrypt_options, parent, false);
    // When attachToParent is true, parent must be non-null, or this addView call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails on the first child id absent from the tree, in the order file name, info text, password,
   * stats text, toggle button. Once one is missing, the later ids are never checked.
   */
  @NonNull
  public static DialogDecryptOptionsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.decryptFileNameEditText;
      TextInputEditText decryptFileNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (decryptFileNameEditText == null) {
        break missingId;
      }

      id = R.id.decryptInfoText;
      TextView decryptInfoText = ViewBindings.findChildViewById(rootView, id);
      if (decryptInfoText == null) {
        break missingId;
      }

      // Example: if decryptInfoText is found but the password field is not, id holds
      // R.id.decryptPasswordEditText at the break, and the message reports that resource's name.
      id = R.id.decryptPasswordEditText;
      TextInputEditText decryptPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (decryptPasswordEditText == null) {
        break missingId;
      }

      id = R.id.decryptStatsText;
      TextView decryptStatsText = ViewBindings.findChildViewById(rootView, id);
      if (decryptStatsText == null) {
        break missingId;
      }

      id = R.id.decryptTogglePasswordButton;
      MaterialButton decryptTogglePasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (decryptTogglePasswordButton == null) {
        break missingId;
      }

      return new DialogDecryptOptionsBinding((LinearLayout) rootView, decryptFileNameEditText,
          decryptInfoText, decryptPasswordEditText, decryptStatsText, decryptTogglePasswordButton);
    }
    // getResourceName turns the integer id into its package:type/entry name; it throws
    // Resources.NotFoundException instead if the id has no resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
