/*
 * Binds a file-entry row layout, rooted at a LinearLayout, to its name and info text views, a
 * selection check box and four action buttons. Each inflation yields a separate binding whose
 * final fields point only into that row's tree. bind searches the ids in a fixed order and throws
 * on the first one it cannot find.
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
import com.google.android.material.checkbox.MaterialCheckBox;
import com.obnelor.app.R;

public final class ItemFileEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton deleteButton;

  @NonNull
  public final MaterialButton encryptButton;

  @NonNull
  public final MaterialButton exportButton;

  @NonNull
  public final TextView fileInfoText;

  @NonNull
  public final TextView fileNameText;

  /**
   * Typed as MaterialCheckBox, so if the view with this id is of another type, the assignment in
   * bind throws ClassCastException.
   */
  @NonNull
  public final MaterialCheckBox fileSelectedCheckBox;

  @NonNull
  public final MaterialButton openButton;

  private ItemFileEntryBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton deleteButton, @NonNull MaterialButton encryptButton,
      @NonNull MaterialButton exportButton, @NonNull TextView fileInfoText,
      @NonNull TextView fileNameText, @NonNull MaterialCheckBox fileSelectedCheckBox,
      @NonNull MaterialButton openButton) {
    this.rootView = rootView;
    this.deleteButton = deleteButton;
    this.encryptButton = encryptButton;
    this.exportButton = exportButton;
    this.fileInfoText = fileInfoText;
    this.fileNameText = fileNameText;
    this.fileSelectedCheckBox = fileSelectedCheckBox;
    this.openButton = openButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFileEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing a parent with attachToParent false yields a root that carries that parent's layout
   * params but is not yet added, leaving the caller to add it later.
   */
  @NonNull
  public static ItemFileEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_file_entry, parent, false);
    if (attachToParent) {
      // Only reached when attachToParent is true, so parent must then be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFileEntryBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // Order checked: delete, encrypt and export buttons, info text, name text, check box, open
    // button. The first id not found is the one reported.
    missingId: {
      id = R.id.deleteButton;
      MaterialButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.encryptButton;
      MaterialButton encryptButton = ViewBindings.findChildViewById(rootView, id);
      if (encryptButton == null) {
        break missingId;
      }

      id = R.id.exportButton;
      MaterialButton exportButton = ViewBindings.findChildViewById(rootView, id);
      if (exportButton == null) {
        break missingId;
      }

      id = R.id.fileInfoText;
      TextView fileInfoText = ViewBindings.findChildViewById(rootView, id);
      if (fileInfoText == null) {
        break missingId;
      }

      id = R.id.fileNameText;
      TextView fileNameText = ViewBindings.findChildViewById(rootView, id);
      if (fileNameText == null) {
        break missingId;
      }

      // Example: a row layout lacking only the check box gets through the five earlier lookups and
      // breaks here, so the exception names fileSelectedCheckBox and openButton is never searched.
      id = R.id.fileSelectedCheckBox;
      MaterialCheckBox fileSelectedCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (fileSelectedCheckBox == null) {
        break missingId;
      }

      id = R.id.openButton;
      MaterialButton openButton = ViewBindings.findChildViewById(rootView, id);
      if (openButton == null) {
        break missingId;
      }

      // Only reached when all seven views were found.
      return new ItemFileEntryBinding((LinearLayout) rootView, deleteButton, encryptButton,
          exportButton, fileInfoText, fileNameText, fileSelectedCheckBox, openButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
