/*
 * Binds the playback screen layout, whose root is a ConstraintLayout, to typed references for two
 * text views and a VideoView. Both inflate overloads end in bind, which looks up each child by id
 * and either builds the immutable holder or throws, naming the first id it could not find. After
 * that single call, callers read the public fields or getRoot, and nothing here changes afterward.
 */
package com.obnelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnelor.app.R;

public final class ActivityProPlaybackBinding implements ViewBinding {
  /**
   * Root view that bind received, returned unchanged by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView proPlaybackStatusText;

  @NonNull
  public final TextView proPlaybackTitleText;

  @NonNull
  public final VideoView proVideoView;

  private ActivityProPlaybackBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView proPlaybackStatusText, @NonNull TextView proPlaybackTitleText,
      @NonNull VideoView proVideoView) {
    this.rootView = rootView;
    this.proPlaybackStatusText = proPlaybackStatusText;
    this.proPlaybackTitleText = proPlaybackTitleText;
    this.proVideoView = proVideoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProPlaybackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent must be non-null whenever attachToParent is true, because it is then dereferenced
   * to add the root.
   */
  @NonNull
  public static ActivityProPlaybackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach false so the root gets layout params from it without being
    // attached yet; attaching, if wanted, is the separate addView below.
    View root = inflater.inflate(R.layout.activity_pro_playback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProPlaybackBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.proPlaybackStatusText;
      TextView proPlaybackStatusText = ViewBindings.findChildViewById(rootView, id);
      if (proPlaybackStatusText == null) {
        break missingId;
      }

      id = R.id.proPlaybackTitleText;
      TextView proPlaybackTitleText = ViewBindings.findChildViewById(rootView, id);
      if (proPlaybackTitleText == null) {
        break missingId;
      }

      id = R.id.proVideoView;
      VideoView proVideoView = ViewBindings.findChildViewById(rootView, id);
      if (proVideoView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root passed to bind is not a ConstraintLayout,
      // even when all three children were found.
      return new ActivityProPlaybackBinding((ConstraintLayout) rootView, proPlaybackStatusText,
          proPlaybackTitleText, proVideoView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
