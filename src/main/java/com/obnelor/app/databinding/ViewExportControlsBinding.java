/*
 * Binds the export controls panel, exposing typed references to its folder chooser and folder
 * label, the select-all check box and selection count, the export, delete and cancel buttons, and
 * a progress bar with its text. inflate creates the panel from its layout and forwards the root to
 * bind. bind on its own can wrap a panel that is already in a view hierarchy. bind checks the nine
 * child ids in a fixed order and throws a NullPointerException naming the first one that is
 * absent, so a binding is created only when every view is present.
 */
package com.obnelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.obnelor.app.R;

public final class ViewExportControlsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton cancelExportButton;

  @NonNull
  public final MaterialButton chooseExportFolderButton;

  @NonNull
  public final MaterialButton deleteSelectedButton;

  @NonNull
  public final TextView exportFolderText;

  @NonNull
  public final ProgressBar exportProgress;

  @NonNull
  public final TextView exportProgressText;

  @NonNull
  public final MaterialButton exportSelectedButton;

  @NonNull
  public final MaterialCheckBox selectAllCheckBox;

  @NonNull
  public final TextView selectionCountText;

  /**
   * Only bind calls this, after all nine lookups have succeeded, so no field is ever null.
   */
  private ViewExportControlsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton cancelExportButton,
      @NonNull MaterialButton chooseExportFolderButton,
      @NonNull MaterialButton deleteSelectedButton, @NonNull TextView exportFolderText,
      @NonNull ProgressBar exportProgress, @NonNull TextView exportProgressText,
      @NonNull MaterialButton exportSelectedButton, @NonNull MaterialCheckBox selectAllCheckBox,
      @NonNull TextView selectionCountText) {
    this.rootView = rootView;
    this.cancelExportButton = cancelExportButton;
    this.chooseExportFolderButton = chooseExportFolderButton;
    this.deleteSelectedButton = deleteSelectedButton;
    this.exportFolderText = exportFolderText;
    this.exportProgress = exportProgress;
    this.exportProgressText = exportProgressText;
    this.exportSelectedButton = exportSelectedButton;
    this.selectAllCheckBox = selectAllCheckBox;
    this.selectionCountText = selectionCountText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewExportControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the panel is created standalone, and the caller must
    // add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewExportControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the panel root itself rather than
    // the parent. The addView call below then attaches it, and that call fails if attachToParent
    // is true and parent is null.
    View root = inflater.inflate(R.layout.view_export_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewExportControlsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Setting id before each search lets the code after the block report the right view. For
      // example, if exportFolderText is absent, the first three lookups pass, id is left as
      // R.id.exportFolderText, and that name appears in the exception.
      id = R.id.cancelExportButton;
      MaterialButton cancelExportButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelExportButton == null) {
        break missingId;
      }

      id = R.id.chooseExportFolderButton;
      MaterialButton chooseExportFolderButton = ViewBindings.findChildViewById(rootView, id);
      if (chooseExportFolderButton == null) {
        break missingId;
      }

      id = R.id.deleteSelectedButton;
      MaterialButton deleteSelectedButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteSelectedButton == null) {
        break missingId;
      }

      id = R.id.exportFolderText;
      TextView exportFolderText = ViewBindings.findChildViewById(rootView, id);
      if (exportFolderText == null) {
        break missingId;
      }

      id = R.id.exportProgress;
      ProgressBar exportProgress = ViewBindings.findChildViewById(rootView, id);
      if (exportProgress == null) {
        break missingId;
      }

      id = R.id.exportProgressText;
      TextView exportProgressText = ViewBindings.findChildViewById(rootView, id);
      if (exportProgressText == null) {
        break missingId;
      }

      id = R.id.exportSelectedButton;
      MaterialButton exportSelectedButton = ViewBindings.findChildViewById(rootView, id);
      if (exportSelectedButton == null) {
        break missingId;
      }

      id = R.id.selectAllCheckBox;
      MaterialCheckBox selectAllCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (selectAllCheckBox == null) {
        break missingId;
      }

      id = R.id.selectionCountText;
      TextView selectionCountText = ViewBindings.findChildViewById(rootView, id);
      if (selectionCountText == null) {
        break missingId;
      }

      // The views are gathered into locals first, so a half-built binding never exists. The
      // constructor runs only after the last lookup, selectionCountText, has succeeded.
      return new ViewExportControlsBinding((LinearLayout) rootView, cancelExportButton,
          chooseExportFolderButton, deleteSelectedButton, exportFolderText, exportProgress,
          exportProgressText, exportSelectedButton, selectAllCheckBox, selectionCountText);
    }
    // The message carries the full resource name of the missing view, which identifies the id that
    // is absent from the inflated layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
