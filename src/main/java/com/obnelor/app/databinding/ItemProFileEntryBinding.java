/*
 * Binds one file-entry row layout, holding typed references to its name and info text views, its
 * open, export and delete buttons and its selection check box. Callers either use inflate, which
 * creates the row and hands it to bind, or pass an already inflated row straight to bind. bind
 * looks up each child by id and throws a NullPointerException naming the first id it cannot find.
 * Every reference is final and set once in the constructor, so a binding stays tied to the one
 * view tree it was built from.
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

public final class ItemProFileEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton proDeleteButton;

  @NonNull
  public final MaterialButton proExportButton;

  @NonNull
  public final TextView proFileInfoText;

  @NonNull
  public final TextView proFileNameText;

  @NonNull
  public final MaterialButton proOpenButton;

  @NonNull
  public final MaterialCheckBox proSelectedCheckBox;

  /**
   * Private, so every instance comes from bind, which has already checked that each view was
   * found.
   */
  private ItemProFileEntryBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton proDeleteButton, @NonNull MaterialButton proExportButton,
      @NonNull TextView proFileInfoText, @NonNull TextView proFileNameText,
      @NonNull MaterialButton proOpenButton, @NonNull MaterialCheckBox proSelectedCheckBox) {
    this.rootView = rootView;
    this.proDeleteButton = proDeleteButton;
    this.proExportButton = proExportButton;
    this.proFileInfoText = proFileInfoText;
    this.proFileNameText = proFileNameText;
    this.proOpenButton = proOpenButton;
    this.proSelectedCheckBox = proSelectedCheckBox;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProFileEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProFileEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only so the inflater can build layout params for the root. Attaching
    // happens separately below, so when attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.item_pro_file_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProFileEntryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.proDeleteButton;
      MaterialButton proDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (proDeleteButton == null) {
        break missingId;
      }

      id = R.id.proExportButton;
      MaterialButton proExportButton = ViewBindings.findChildViewById(rootView, id);
      if (proExportButton == null) {
        break missingId;
      }

      id = R.id.proFileInfoText;
      TextView proFileInfoText = ViewBindings.findChildViewById(rootView, id);
      if (proFileInfoText == null) {
        break missingId;
      }

      id = R.id.proFileNameText;
      TextView proFileNameText = ViewBindings.findChildViewById(rootView, id);
      if (proFileNameText == null) {
        break missingId;
      }

      id = R.id.proOpenButton;
      MaterialButton proOpenButton = ViewBindings.findChildViewById(rootView, id);
      if (proOpenButton == null) {
        break missingId;
      }

      id = R.id.proSelectedCheckBox;
      MaterialCheckBox proSelectedCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (proSelectedCheckBox == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ItemProFileEntryBinding((LinearLayout) rootView, proDeleteButton,
          proExportButton, proFileInfoText, proFileNameText, proOpenButton,
          proSelectedCheckBox);
    }
    // Reached only after a break, so id holds the lookup that failed, and getResourceName turns it
    // into a readable package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
