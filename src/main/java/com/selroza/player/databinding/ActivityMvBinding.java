/*
 * Binds a layout built around a media3 PlayerView. Under a FrameLayout root it holds five image
 * buttons, three text views, two LinearLayouts and the player view. bind finds these eleven
 * children and fails fast, naming the first id it cannot find. Because the constructor is private
 * and called only after every lookup succeeds, a binding instance has every field set.
 */
package com.selroza.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selroza.player.R;

public final class ActivityMvBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton mvBack;

  @NonNull
  public final LinearLayout mvControls;

  @NonNull
  public final TextView mvError;

  @NonNull
  public final TextView mvLoading;

  @NonNull
  public final ImageButton mvNext;

  @NonNull
  public final ImageButton mvPlay;

  @NonNull
  public final ImageButton mvPrev;

  @NonNull
  public final ImageButton mvStar;

  @NonNull
  public final TextView mvTitle;

  @NonNull
  public final LinearLayout mvTopBar;

  /**
   * A media3 UI view; this class only holds the reference and never connects a player to it.
   */
  @NonNull
  public final PlayerView playerView;

  private ActivityMvBinding(@NonNull FrameLayout rootView, @NonNull ImageButton mvBack,
      @NonNull LinearLayout mvControls, @NonNull TextView mvError, @NonNull TextView mvLoading,
      @NonNull ImageButton mvNext, @NonNull ImageButton mvPlay, @NonNull ImageButton mvPrev,
      @NonNull ImageButton mvStar, @NonNull TextView mvTitle, @NonNull LinearLayout mvTopBar,
      @NonNull PlayerView playerView) {
    this.rootView = rootView;
    this.mvBack = mvBack;
    this.mvControls = mvControls;
    this.mvError = mvError;
    this.mvLoading = mvLoading;
    this.mvNext = mvNext;
    this.mvPlay = mvPlay;
    this.mvPrev = mvPrev;
    this.mvStar = mvStar;
    this.mvTitle = mvTitle;
    this.mvTopBar = mvTopBar;
    this.playerView = playerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMvBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is created detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded to the inflater; the root is added to parent by hand below,
    // so a true flag with a null parent fails there.
    View root = inflater.inflate(R.layout.activity_mv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMvBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so a missing view can be named in the exception.
    int id;
    // A failed lookup jumps past this block with id still set to it; for example, a layout lacking
    // both mvStar and playerView reports mvStar, the earlier of the two.
    missingId: {
      id = R.id.mvBack;
      ImageButton mvBack = ViewBindings.findChildViewById(rootView, id);
      if (mvBack == null) {
        break missingId;
      }

      id = R.id.mvControls;
      LinearLayout mvControls = ViewBindings.findChildViewById(rootView, id);
      if (mvControls == null) {
        break missingId;
      }

      id = R.id.mvError;
      TextView mvError = ViewBindings.findChildViewById(rootView, id);
      if (mvError == null) {
        break missingId;
      }

      id = R.id.mvLoading;
      TextView mvLoading = ViewBindings.findChildViewById(rootView, id);
      if (mvLoading == null) {
        break missingId;
      }

      id = R.id.mvNext;
      ImageButton mvNext = ViewBindings.findChildViewById(rootView, id);
      if (mvNext == null) {
        break missingId;
      }

      id = R.id.mvPlay;
      ImageButton mvPlay = ViewBindings.findChildViewById(rootView, id);
      if (mvPlay == null) {
        break missingId;
      }

      id = R.id.mvPrev;
      ImageButton mvPrev = ViewBindings.findChildViewById(rootView, id);
      if (mvPrev == null) {
        break missingId;
      }

      id = R.id.mvStar;
      ImageButton mvStar = ViewBindings.findChildViewById(rootView, id);
      if (mvStar == null) {
        break missingId;
      }

      id = R.id.mvTitle;
      TextView mvTitle = ViewBindings.findChildViewById(rootView, id);
      if (mvTitle == null) {
        break missingId;
      }

      id = R.id.mvTopBar;
      LinearLayout mvTopBar = ViewBindings.findChildViewById(rootView, id);
      if (mvTopBar == null) {
        break missingId;
      }

      // Last lookup; if it fails, every earlier view was found and the message names playerView.
      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      // The cast assumes a FrameLayout root and throws ClassCastException for any other view type
      // passed to bind.
      return new ActivityMvBinding((FrameLayout) rootView, mvBack, mvControls, mvError, mvLoading,
          mvNext, mvPlay, mvPrev, mvStar, mvTitle, mvTopBar, playerView);
    }
    // Resolves the id to its resource name for the exception text; because the thrown type is
    // NullPointerException, callers catching it see a missing view as a null error.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
