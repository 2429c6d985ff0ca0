/*
 * Binds the three content pages: results, playlist and favorites. Each page has a FrameLayout
 * container, a RecyclerView and an empty-state TextView. inflate inflates view_content_pages and
 * passes the root to bind. bind looks up all nine views in a fixed order and constructs the
 * binding only when every one is found. MainActivity reaches these fields through
 * binding.contentHost to attach adapters, switch pages and show empty texts.
 */
package com.selroza.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selroza.player.R;

/**
 * Holds the views of R.layout.view_content_pages, which activity_main includes as contentHost: for
 * each page its container, its list and its empty text. All fields are non-null once built.
 */
public final class ViewContentPagesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * MainActivity.showLists shows this text when the favorites adapter has no rows.
   */
  @NonNull
  public final TextView favoritesEmpty;

  /**
   * Receives its own LinearLayoutManager and the favorites adapter in MainActivity.onCreate.
   */
  @NonNull
  public final RecyclerView favoritesList;

  /**
   * One of the three page containers. MainActivity.showPage keeps exactly one of them visible for
   * the three page ids it defines.
   */
  @NonNull
  public final FrameLayout favoritesView;

  /**
   * Shown when the play queue is empty, which is the case until a row is first tapped.
   */
  @NonNull
  public final TextView playlistEmpty;

  @NonNull
  public final RecyclerView playlistList;

  /**
   * The container for the queue page; it is made visible by the play tab.
   */
  @NonNull
  public final FrameLayout playlistView;

  /**
   * MainActivity.load sets this to R.string.empty_result after a successful fetch. It is visible
   * while results has no rows.
   */
  @NonNull
  public final TextView resultsEmpty;

  @NonNull
  public final RecyclerView resultsList;

  /**
   * The container for the results page, which is the page shown at start-up and after every
   * successful load.
   */
  @NonNull
  public final FrameLayout resultsView;

  private ViewContentPagesBinding(@NonNull FrameLayout rootView,
      @NonNull TextView favoritesEmpty, @NonNull RecyclerView favoritesList,
      @NonNull FrameLayout favoritesView, @NonNull TextView playlistEmpty,
      @NonNull RecyclerView playlistList, @NonNull FrameLayout playlistView,
      @NonNull TextView resultsEmpty, @NonNull RecyclerView resultsList,
      @NonNull FrameLayout resultsView) {
    this.rootView = rootView;
    this.favoritesEmpty = favoritesEmpty;
    this.favoritesList = favoritesList;
    this.favoritesView = favoritesView;
    this.playlistEmpty = playlistEmpty;
    this.playlistList = playlistList;
    this.playlistView = playlistView;
    this.resultsEmpty = resultsEmpty;
    this.resultsList = resultsList;
    this.resultsView = resultsView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewContentPagesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewContentPagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached. With attachToParent true, the root is added to parent
    // afterwards, so parent must then be non-null.
    View root = inflater.inflate(R.layout.view_content_pages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewContentPagesBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so that a failure can report which view is missing.
    int id;
    // Lookups run favorites, then playlist, then results. The first missing view breaks out, and
    // the views after it are never checked.
    missingId: {
      id = R.id.favoritesEmpty;
      TextView favoritesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (favoritesEmpty == null) {
        break missingId;
      }

      id = R.id.favoritesList;
      RecyclerView favoritesList = ViewBindings.findChildViewById(rootView, id);
      if (favoritesList == null) {
        break missingId;
      }

      id = R.id.favoritesView;
      FrameLayout favoritesView = ViewBindings.findChildViewById(rootView, id);
      if (favoritesView == null) {
        break missingId;
      }

      id = R.id.playlistEmpty;
      TextView playlistEmpty = ViewBindings.findChildViewById(rootView, id);
      if (playlistEmpty == null) {
        break missingId;
      }

      id = R.id.playlistList;
      RecyclerView playlistList = ViewBindings.findChildViewById(rootView, id);
      if (playlistList == null) {
        break missingId;
      }

      id = R.id.playlistView;
      FrameLayout playlistView = ViewBindings.findChildViewById(rootView, id);
      if (playlistView == null) {
        break missingId;
      }

      id = R.id.resultsEmpty;
      TextView resultsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (resultsEmpty == null) {
        break missingId;
      }

      id = R.id.resultsList;
      RecyclerView resultsList = ViewBindings.findChildViewById(rootView, id);
      if (resultsList == null) {
        break missingId;
      }

      id = R.id.resultsView;
      FrameLayout resultsView = ViewBindings.findChildViewById(rootView, id);
      if (resultsView == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed.
      return new ViewContentPagesBinding((FrameLayout) rootView, favoritesEmpty, favoritesList,
          favoritesView, playlistEmpty, playlistList, playlistView, resultsEmpty, resultsList,
          resultsView);
    }
    // getResourceName turns the failed id into a readable name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
