/*
 * Holds typed references to the views of the decryptor screen, whose root is itself a scroll view.
 * inflate builds R.layout.activity_decryptor and hands the new root to bind. bind resolves each
 * required id below that root and calls the private constructor only after every lookup has
 * succeeded, so every public field of a returned instance is non-null. A layout lacking any id
 * makes bind throw rather than return a partial binding.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.obnelor.app.R;
import com.obnelor.app.decryptor.PrivatePreviewView;

/**
 * All fields are final and set once, so an instance stays tied to the single view tree it was made
 * from; a freshly inflated tree needs a new binding.
 */
@SuppressWarnings("all")
public final class ActivityDecryptorBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, which returns it with the NestedScrollView type so
   * callers need no cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton decryptorCancelButton;

  @NonNull
  public final MaterialButton decryptorChooseButton;

  @NonNull
  public final MaterialButton decryptorCloseButton;

  @NonNull
  public final LinearLayout decryptorForm;

  @NonNull
  public final MaterialButton decryptorOpenButton;

  @NonNull
  public final TextInputEditText decryptorPasswordEditText;

  @NonNull
  public final TextView decryptorPrivacyText;

  @NonNull
  public final ProgressBar decryptorProgress;

  @NonNull
  public final MaterialButton decryptorSaveButton;

  /**
   * The same object as rootView: bind fills both from the root view itself, not from a child
   * lookup.
   */
  @NonNull
  public final NestedScrollView decryptorScroll;

  @NonNull
  public final TextView decryptorSegmentText;

  @NonNull
  public final TextView decryptorSelectedText;

  @NonNull
  public final TextView decryptorStatusText;

  @NonNull
  public final PrivatePreviewView privatePreview;

  /**
   * Private, so bind is the only way to build an instance; it stores the views unchecked because
   * bind has already rejected nulls.
   */
  private ActivityDecryptorBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton decryptorCancelButton, @NonNull MaterialButton decryptorChooseButton,
      @NonNull MaterialButton decryptorCloseButton, @NonNull LinearLayout decryptorForm,
      @NonNull MaterialButton decryptorOpenButton,
      @NonNull TextInputEditText decryptorPasswordEditText,
      @NonNull TextView decryptorPrivacyText, @NonNull ProgressBar decryptorProgress,
      @NonNull MaterialButton decryptorSaveButton, @NonNull NestedScrollView decryptorScroll,
      @NonNull TextView decryptorSegmentText, @NonNull TextView decryptorSelectedText,
      @NonNull TextView decryptorStatusText, @NonNull PrivatePreviewView privatePreview) {
    this.rootView = rootView;
    this.decryptorCancelButton = decryptorCancelButton;
    this.decryptorChooseButton = decryptorChooseButton;
    this.decryptorCloseButton = decryptorCloseButton;
    this.decryptorForm = decryptorForm;
    this.decryptorOpenButton = decryptorOpenButton;
    this.decryptorPasswordEditText = decryptorPasswordEditText;
    this.decryptorPrivacyText = decryptorPrivacyText;
    this.decryptorProgress = decryptorProgress;
    this.decryptorSaveButton = decryptorSaveButton;
    this.decryptorScroll = decryptorScroll;
    this.decryptorSegmentText = decryptorSegmentText;
    this.decryptorSelectedText = decryptorSelectedText;
    this.decryptorStatusText = decryptorStatusText;
    this.privatePreview = privatePreview;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes have no container to resolve against, so they
   * are ignored until the view is added somewhere.
   */
  @NonNull
  public static ActivityDecryptorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDecryptorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout's own root rather than the
    // parent; the parent still supplies layout params, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_decryptor, parent, false);
    // With attachToParent true, parent must be non-null or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in alphabetical order of the id names, and the first miss stops the rest, so only
   * that one view is reported. For example, with decryptorOpenButton and privatePreview both
   * absent, four lookups succeed and the message names decryptorOpenButton. A view that has the
   * right id but another class fails the assignment with a ClassCastException instead.
   */
  @NonNull
  public static ActivityDecryptorBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.decryptorCancelButton;
      MaterialButton decryptorCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (decryptorCancelButton == null) {
        break missingId;
      }

      id = R.id.decryptorChooseButton;
      MaterialButton decryptorChooseButton = ViewBindings.findChildViewById(rootView, id);
      if (decryptorChooseButton == null) {
        break missingId;
      }

      id = R.id.decryptorCloseButton;
      MaterialButton decryptorCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (decryptorCloseButton == null) {
        break missingId;
      }

      id = R.id.decryptorForm;
      LinearLayout decryptorForm = ViewBindings.findChildViewById(rootView, id);
      if (decryptorForm == null) {
        break missingId;
      }

      id = R.id.decryptorOpenButton;
      MaterialButton decryptorOpenButton = ViewBindings.findChildViewById(rootView, id);
      if (decryptorOpenButton == null) {
        break missingId;
      }

      id = R.id.decryptorPasswordEditText;
      TextInputEditText decryptorPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (decryptorPasswordEditText == null) {
        break missingId;
      }

      id = R.id.decryptorPrivacyText;
      TextView decryptorPrivacyText = ViewBindings.findChildViewById(rootView, id);
      if (decryptorPrivacyText == null) {
        break missingId;
      }

      id = R.id.decryptorProgress;
      ProgressBar decryptorProgress = ViewBindings.findChildViewById(rootView, id);
      if (decryptorProgress == null) {
        break missingId;
      }

      id = R.id.decryptorSaveButton;
      MaterialButton decryptorSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (decryptorSaveButton == null) {
        break missingId;
      }

      // This cast throws a ClassCastException if the bound root is some other type, and it does so
      // before the remaining ids are checked.
      NestedScrollView decryptorScroll = (NestedScrollView) rootView;

      id = R.id.decryptorSegmentText;
      TextView decryptorSegmentText = ViewBindings.findChildViewById(rootView, id);
      if (decryptorSegmentText == null) {
        break missingId;
      }

      id = R.id.decryptorSelectedText;
      TextView decryptorSelectedText = ViewBindings.findChildViewById(rootView, id);
      if (decryptorSelectedText == null) {
        break missingId;
      }

      id = R.id.decryptorStatusText;
      TextView decryptorStatusText = ViewBindings.findChildViewById(rootView, id);
      if (decryptorStatusText == null) {
        break missingId;
      }

      id = R.id.privatePreview;
      PrivatePreviewView privatePreview = ViewBindings.findChildViewById(rootView, id);
      if (privatePreview == null) {
        break missingId;
      }

      // Reached only when no lookup broke out, so every argument is non-null; rootView goes in
      // twice, as the root and as decryptorScroll.
      return new ActivityDecryptorBinding((NestedScrollView) rootView, decryptorCancelButton,
          decryptorChooseButton, decryptorCloseButton, decryptorForm, decryptorOpenButton,
          decryptorPasswordEditText, decryptorPrivacyText, decryptorProgress, decryptorSaveButton,
          decryptorScroll, decryptorSegmentText, decryptorSelectedText, decryptorStatusText,
          privatePreview);
    }
    // getResourceName gives the full name, such as "com.obnelor.app:id/decryptorForm", so the
    // message is readable without the numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers of bind and inflate never receive a binding with absent views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
