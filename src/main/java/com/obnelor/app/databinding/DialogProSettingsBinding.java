/*
 * Maps the settings dialog layout, a LinearLayout root, onto a segment-length text field, a
 * strict-verification check box and an info text view. bind is the single place that validates the
 * tree: it looks up the three ids in order and either returns the populated, immutable binding or
 * throws, naming the first absent id. Both inflate overloads only create the view tree and
 * delegate to bind.
 */
package com.obnelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.obnelor.app.R;

public final class DialogProSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds whatever text the user enters; this class does not parse or range-check the segment
   * length.
   */
  @NonNull
  public final TextInputEditText proSegmentLengthEditText;

  @NonNull
  public final CheckBox proStrictVerificationCheckBox;

  @NonNull
  public final TextView proStrictVerificationInfoText;

  private DialogProSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText proSegmentLengthEditText,
      @NonNull CheckBox proStrictVerificationCheckBox,
      @NonNull TextView proStrictVerificationInfoText) {
    this.rootView = rootView;
    this.proSegmentLengthEditText = proSegmentLengthEditText;
    this.proStrictVerificationCheckBox = proStrictVerificationCheckBox;
    this.proStrictVerificationInfoText = proStrictVerificationInfoText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent only controls the addView below. The inflater itself always receives false, so
   * the method returns the binding for the layout root in both cases.
   */
  @NonNull
  public static DialogProSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_pro_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Example: a tree containing only the check box and info text fails here, at the first
      // lookup, and the other two are never searched.
      id = R.id.proSegmentLengthEditText;
      TextInputEditText proSegmentLengthEditText = ViewBindings.findChildViewById(rootView, id);
      if (proSegmentLengthEditText == null) {
        break missingId;
      }

      id = R.id.proStrictVerificationCheckBox;
      CheckBox proStrictVerificationCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (proStrictVerificationCheckBox == null) {
        break missingId;
      }

      id = R.id.proStrictVerificationInfoText;
      TextView proStrictVerificationInfoText = ViewBindings.findChildViewById(rootView, id);
      if (proStrictVerificationInfoText == null) {
        break missingId;
      }

      // The cast succeeds only when the view passed to bind is a LinearLayout.
      return new DialogProSettingsBinding((LinearLayout) rootView, proSegmentLengthEditText,
          proStrictVerificationCheckBox, proStrictVerificationInfoText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
