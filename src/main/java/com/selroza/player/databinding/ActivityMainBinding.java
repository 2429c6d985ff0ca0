/*
 * Binds the main layout: a LinearLayout root, a nested binding for the content host, and sixteen
 * further views including image buttons, text views, a card, a progress bar, buttons and a text
 * input. The inflate overloads create the layout and hand its root to bind. bind looks up
 * seventeen children in a fixed order, wraps contentHost in its own binding, and builds the
 * instance only when every lookup succeeds. The first failed lookup ends the search and throws
 * with that id's resource name.
 */
package com.selroza.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.selroza.player.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds a binding for a sub-layout rather than a single view, so its children are reached
   * through contentHost's own fields.
   */
  @NonNull
  public final ViewContentPagesBinding contentHost;

  @NonNull
  public final LinearLayout logoutBtn;

  @NonNull
  public final TextView miniArtist;

  @NonNull
  public final ImageView miniCover;

  @NonNull
  public final ImageButton miniNext;

  @NonNull
  public final ImageButton miniPlay;

  @NonNull
  public final MaterialCardView miniPlayer;

  @NonNull
  public final TextView miniTitle;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final MaterialButton randomBtn;

  @NonNull
  public final MaterialButton searchBtn;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final LinearLayout settingsBtn;

  @NonNull
  public final LinearLayout tabFavorite;

  @NonNull
  public final LinearLayout tabPlay;

  @NonNull
  public final LinearLayout tabSearch;

  @NonNull
  public final TextView userLabel;

  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull ViewContentPagesBinding contentHost, @NonNull LinearLayout logoutBtn,
      @NonNull TextView miniArtist, @NonNull ImageView miniCover, @NonNull ImageButton miniNext,
      @NonNull ImageButton miniPlay, @NonNull MaterialCardView miniPlayer,
      @NonNull TextView miniTitle, @NonNull ProgressBar progress,
      @NonNull MaterialButton randomBtn, @NonNull MaterialButton searchBtn,
      @NonNull EditText searchInput, @NonNull LinearLayout settingsBtn,
      @NonNull LinearLayout tabFavorite, @NonNull LinearLayout tabPlay,
      @NonNull LinearLayout tabSearch, @NonNull TextView userLabel) {
    this.rootView = rootView;
    this.contentHost = contentHost;
    this.logoutBtn = logoutBtn;
    this.miniArtist = miniArtist;
    this.miniCover = miniCover;
    this.miniNext = miniNext;
    this.miniPlay = miniPlay;
    this.miniPlayer = miniPlayer;
    this.miniTitle = miniTitle;
    this.progress = progress;
    this.randomBtn = randomBtn;
    this.searchBtn = searchBtn;
    this.searchInput = searchInput;
    this.settingsBtn = settingsBtn;
    this.tabFavorite = tabFavorite;
    this.tabPlay = tabPlay;
    this.tabSearch = tabSearch;
    this.userLabel = userLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the outermost LinearLayout, the view that can be handed to setContentView or added
    // to a container.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent; the root is left detached and gets no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only to build layout params; attaching is done separately below
    // and dereferences parent, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so a missing view can be named in the exception.
    int id;
    // Lookups run in the order shown, so when several views are absent, only the first in this
    // order is reported.
    missingId: {
      id = R.id.contentHost;
      // Looked up as a plain View because it is handed to the nested binding rather than stored
      // directly.
      View contentHost = ViewBindings.findChildViewById(rootView, id);
      if (contentHost == null) {
        break missingId;
      }
      // The nested bind runs as soon as the host is found, before the remaining lookups; anything
      // it throws propagates straight out of this method instead of through the missing-id path.
      ViewContentPagesBinding binding_contentHost = ViewContentPagesBinding.bind(contentHost);

      id = R.id.logoutBtn;
      LinearLayout logoutBtn = ViewBindings.findChildViewById(rootView, id);
      if (logoutBtn == null) {
        break missingId;
      }

      id = R.id.miniArtist;
      TextView miniArtist = ViewBindings.findChildViewById(rootView, id);
      if (miniArtist == null) {
        break missingId;
      }

      id = R.id.miniCover;
      ImageView miniCover = ViewBindings.findChildViewById(rootView, id);
      if (miniCover == null) {
        break missingId;
      }

      id = R.id.miniNext;
      ImageButton miniNext = ViewBindings.findChildViewById(rootView, id);
      if (miniNext == null) {
        break missingId;
      }

      id = R.id.miniPlay;
      ImageButton miniPlay = ViewBindings.findChildViewById(rootView, id);
      if (miniPlay == null) {
        break missingId;
      }

      id = R.id.miniPlayer;
      MaterialCardView miniPlayer = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayer == null) {
        break missingId;
      }

      id = R.id.miniTitle;
      TextView miniTitle = ViewBindings.findChildViewById(rootView, id);
      if (miniTitle == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.randomBtn;
      MaterialButton randomBtn = ViewBindings.findChildViewById(rootView, id);
      if (randomBtn == null) {
        break missingId;
      }

      id = R.id.searchBtn;
      MaterialButton searchBtn = ViewBindings.findChildViewById(rootView, id);
      if (searchBtn == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.settingsBtn;
      LinearLayout settingsBtn = ViewBindings.findChildViewById(rootView, id);
      if (settingsBtn == null) {
        break missingId;
      }

      id = R.id.tabFavorite;
      LinearLayout tabFavorite = ViewBindings.findChildViewById(rootView, id);
      if (tabFavorite == null) {
        break missingId;
      }

      id = R.id.tabPlay;
      LinearLayout tabPlay = ViewBindings.findChildViewById(rootView, id);
      if (tabPlay == null) {
        break missingId;
      }

      id = R.id.tabSearch;
      LinearLayout tabSearch = ViewBindings.findChildViewById(rootView, id);
      if (tabSearch == null) {
        break missingId;
      }

      id = R.id.userLabel;
      TextView userLabel = ViewBindings.findChildViewById(rootView, id);
      if (userLabel == null) {
        break missingId;
      }

      // Reached only once all seventeen lookups succeed; the cast to LinearLayout throws
      // ClassCastException if bind is given a root of another type.
      return new ActivityMainBinding((LinearLayout) rootView, binding_contentHost, logoutBtn,
          miniArtist, miniCover, miniNext, miniPlay, miniPlayer, miniTitle, progress, randomBtn,
          searchBtn, searchInput, settingsBtn, tabFavorite, tabPlay, tabSearch, userLabel);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the absent view, for example the userLabel entry when only that lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
