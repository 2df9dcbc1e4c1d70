/*
 * Holds typed references to the file list screen: an empty-state text, a recycler list and a
 * nested binding for an included block of export controls. inflate builds
 * R.layout.activity_file_list and passes its root to bind. bind resolves the three ids in
 * alphabetical order and returns an instance only if all three are found; otherwise it throws a
 * NullPointerException naming the first missing id.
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
public final class ActivityFileListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyText;

  /**
   * A binding rather than a plain view, so the views inside the included layout are reached
   * through this object's own fields.
   */
  @NonNull
  public final ViewExportControlsBinding exportControls;

  @NonNull
  public final RecyclerView filesRecyclerView;

  private ActivityFileListBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyText,
      @NonNull ViewExportControlsBinding exportControls,
      @NonNull RecyclerView filesRecyclerView) {
    this.rootView = rootView;
    this.emptyText = emptyText;
    this.exportControls = exportControls;
    this.filesRecyclerView = filesRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFileListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFileListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the layout's own root is what gets bound; addView does any
    // attaching afterwards.
    View root = inflater.inflate(R.layout.activity_file_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFileListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.exportControls;
      View exportControls = ViewBindings.findChildViewById(rootView, id);
      if (exportControls == null) {
        break missingId;
      }
      // Built from the found container before the recycler lookup runs, so any exception raised
      // while binding the included layout surfaces ahead of a missing filesRecyclerView.
      ViewExportControlsBinding binding_exportControls = ViewExportControlsBinding.bind(exportControls);

      id = R.id.filesRecyclerView;
      RecyclerView filesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (filesRecyclerView == null) {
        break missingId;
      }

      return new ActivityFileListBinding((LinearLayout) rootView, emptyText,
          binding_exportControls, filesRecyclerView);
    }
    // getResourceName turns the numeric id into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
