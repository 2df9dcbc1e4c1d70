/*
 * Resolves the password-entry dialog layout, rooted at a LinearLayout, into one text view, one
 * password field and one toggle button. Both inflate overloads converge on bind, which finds each
 * child by id. It returns a holder only when all three exist; otherwise it throws with the missing
 * id's resource name.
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

public final class DialogProOpenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView proOpenInfoText;

  @NonNull
  public final TextInputEditText proOpenPasswordEditText;

  @NonNull
  public final MaterialButton proOpenTogglePasswordButton;

  /**
   * Private, so instances come only from bind, which guarantees that every argument is a found,
   * non-null view.
   */
  private DialogProOpenBinding(@NonNull LinearLayout rootView,
      @NonNull TextView proOpenInfoText,
      @NonNull TextInputEditText proOpenPasswordEditText,
      @NonNull MaterialButton proOpenTogglePasswordButton) {
    this.rootView = rootView;
    this.proOpenInfoText = proOpenInfoText;
    this.proOpenPasswordEditText = proOpenPasswordEditText;
    this.proOpenTogglePasswordButton = proOpenTogglePasswordButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProOpenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProOpenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so the returned view is this layout's own root rather than
    // the parent, which keeps bind looking at the right tree.
    View root = inflater.inflate(R.layout.dialog_pro_open, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProOpenBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Children are checked in the order info text, password field, toggle button, and only the
    // first missing one is reported.
    missingId: {
      id = R.id.proOpenInfoText;
      TextView proOpenInfoText = ViewBindings.findChildViewById(rootView, id);
      if (proOpenInfoText == null) {
        break missingId;
      }

      id = R.id.proOpenPasswordEditText;
      TextInputEditText proOpenPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (proOpenPasswordEditText == null) {
        break missingId;
      }

      id = R.id.proOpenTogglePasswordButton;
      MaterialButton proOpenTogglePasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (proOpenTogglePasswordButton == null) {
        break missingId;
      }

      return new DialogProOpenBinding((LinearLayout) rootView, proOpenInfoText,
          proOpenPasswordEditText, proOpenTogglePasswordButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix followed by the full resource name, for example ending in
    // id/proOpenTogglePasswordButton when that button is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
