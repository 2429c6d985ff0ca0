/*
 * Binds one track row. inflate inflates item_track without attaching it and hands the root to
 * bind. bind looks up badge, cover, star, subtitle and title in that order, and builds the binding
 * only when all five exist. The first missing view stops the lookup and throws
 * NullPointerException with that view's resource name, so callers never hold a partly filled
 * binding.
 */
package com.selroza.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selroza.player.R;

/**
 * Holds the views of R.layout.item_track. All fields are non-null once built, because bind throws
 * before constructing if any lookup fails.
 */
public final class ItemTrackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView badge;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final ImageButton star;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private ItemTrackBinding(@NonNull LinearLayout rootView, @NonNull TextView badge,
      @NonNull ImageView cover, @NonNull ImageButton star, @NonNull TextView subtitle,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.badge = badge;
    this.cover = cover;
    this.star = star;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTrackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTrackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attach set to false, so bind always receives the row's own root.
    // Attaching happens afterwards through addView when it is requested.
    View root = inflater.inflate(R.layout.item_track, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTrackBinding bind(@NonNull View rootView) {
    // id is set before each lookup so that the failure path below can name the view that was
    // missing.
    int id;
    // Breaking out of this labelled block means a lookup failed. Running to its end returns the
    // binding.
    missingId: {
      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.star;
      ImageButton star = ViewBindings.findChildViewById(rootView, id);
      if (star == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout.
      return new ItemTrackBinding((LinearLayout) rootView, badge, cover, star, subtitle, title);
    }
    // Reached only through break. The last id tried becomes a resource name for the message; for
    // example, if only the star is absent, the message names the star id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
