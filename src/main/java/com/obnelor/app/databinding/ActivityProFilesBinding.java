/*
 * Holds typed references to the pro-mode file list: a nested binding for the included export
 * controls, an empty-state text and a recycler list. inflate builds R.layout.activity_pro_files
 * and hands its root to bind. bind checks the three ids in alphabetical order, so the export
 * controls come first, and returns an instance only when all three are found. Otherwise it throws
 * a NullPointerException naming the first missing id.
 */
package com.obnelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnelor.app.R;

@SuppressWarnings("all")
public final class ActivityProFilesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same nested binding type that the regular file list uses, so code driving the export
   * controls can work with either screen through this field.
   */
  @NonNull
  public final ViewExportControlsBinding exportControls;

  @NonNull
  public final TextView proFilesEmptyText;

  @NonNull
  public final RecyclerView proFilesRecyclerView;

  private ActivityProFilesBinding(@NonNull LinearLayout rootView,
      @NonNull ViewExportControlsBinding exportControls,
      @NonNull TextView proFilesEmptyText, @NonNull RecyclerView proFilesRecyclerView) {
    this.rootView = rootView;
    this.exportControls = exportControls;
    this.proFilesEmptyText = proFilesEmptyText;
    this.proFilesRecyclerView = proFilesRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProFilesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProFilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that bind receives the layout's own root; attaching is done
    // by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_pro_files, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProFilesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.exportControls;
      View exportControls = ViewBindings.findChildViewById(rootView, id);
      if (exportControls == null) {
        break missingId;
      }
      // Built before the other two lookups, so any exception from binding the included layout is
      // raised before a missing text or list is detected.
      ViewExportControlsBinding binding_exportControls = ViewExportControlsBinding.bind(exportControls);

      id = R.id.proFilesEmptyText;
      TextView proFilesEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (proFilesEmptyText == null) {
        break missingId;
      }

      id = R.id.proFilesRecyclerView;
      RecyclerView proFilesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (proFilesRecyclerView == null) {
        break missingId;
      }

      return new ActivityProFilesBinding((LinearLayout) rootView, binding_exportControls,
          proFilesEmptyText, proFilesRecyclerView);
    }
    // Converts the numeric id to its resource name so the message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
