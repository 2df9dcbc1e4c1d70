/*
 * Collects the recording-options dialog views under a LinearLayout root: a delete check box, three
 * buttons, two text-input fields and a stats text view. Inflation creates the tree from
 * dialog_recording_options, then bind checks seven ids one after another. Success yields a binding
 * whose fields never change; failure throws, naming the missing id. Callers use getRoot for the
 * view to show and the public fields to read values or wire up controls.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.obnelor.app.R;

public final class DialogRecordingOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox deleteOriginalCheckBox;

  @NonNull
  public final MaterialButton discardRecordingButton;

  @NonNull
  public final TextInputEditText fileNameEditText;

  @NonNull
  public final MaterialButton generatePasswordButton;

  @NonNull
  public final TextInputEditText passwordEditText;

  @NonNull
  public final TextView recordingStatsText;

  @NonNull
  public final MaterialButton togglePasswordButton;

  /**
   * The three MaterialButton and two TextInputEditText parameters share types, so only position
   * tells them apart; bind passes them in the same order as the fields.
   */
  private DialogRecordingOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox deleteOriginalCheckBox, @NonNull MaterialButton discardRecordingButton,
      @NonNull TextInputEditText fileNameEditText,
      @NonNull MaterialButton generatePasswordButton, @NonNull TextInputEditText passwordEditText,
      @NonNull TextView recordingStatsText, @NonNull MaterialButton togglePasswordButton) {
    this.rootView = rootView;
    this.deleteOriginalCheckBox = deleteOriginalCheckBox;
    this.discardRecordingButton = discardRecordingButton;
    this.fileNameEditText = fileNameEditText;
    this.generatePasswordButton = generatePasswordButton;
    this.passwordEditText = passwordEditText;
    this.recordingStatsText = recordingStatsText;
    this.togglePasswordButton = togglePasswordButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRecordingOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Returns the result of bind even when attaching, so the caller gets the binding rather than the
   * parent view that inflater.inflate would return with attach true.
   */
  @NonNull
  public static DialogRecordingOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_recording_options, parent, false);
    // Dereferences parent, so attachToParent true with a null parent throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRecordingOptionsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Lookup order is check box, discard button, file name, generate button, password, stats text,
    // toggle button.
    missingId: {
      id = R.id.deleteOriginalCheckBox;
      CheckBox deleteOriginalCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (deleteOriginalCheckBox == null) {
        break missingId;
      }

      id = R.id.discardRecordingButton;
      MaterialButton discardRecordingButton = ViewBindings.findChildViewById(rootView, id);
      if (discardRecordingButton == null) {
        break missingId;
      }

      id = R.id.fileNameEditText;
      TextInputEditText fileNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (fileNameEditText == null) {
        break missingId;
      }

      id = R.id.generatePasswordButton;
      MaterialButton generatePasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (generatePasswordButton == null) {
        break missingId;
      }

      id = R.id.passwordEditText;
      TextInputEditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordEditText == null) {
        break missingId;
      }

      id = R.id.recordingStatsText;
      TextView recordingStatsText = ViewBindings.findChildViewById(rootView, id);
      if (recordingStatsText == null) {
        break missingId;
      }

      // Example: if only togglePasswordButton is absent, all six earlier lookups run before this
      // one fails, and the exception names R.id.togglePasswordButton's resource.
      id = R.id.togglePasswordButton;
      MaterialButton togglePasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (togglePasswordButton == null) {
        break missingId;
      }

      // The LinearLayout cast is the last check; a root of another type throws ClassCastException
      // here.
      return new DialogRecordingOptionsBinding((LinearLayout) rootView, deleteOriginalCheckBox,
          discardRecordingButton, fileNameEditText, generatePasswordButton, passwordEditText,
          recordingStatsText, togglePasswordButton);
    }
    // The lookup uses rootView's own Resources, so the name reflects the package the layout came
    // from.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
