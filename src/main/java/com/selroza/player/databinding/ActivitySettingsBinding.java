/*
 * Binds the settings layout: under a LinearLayout root it holds an image button, a SwitchCompat,
 * six MaterialButtons and six TextViews. Inflating creates the layout and passes its root to bind.
 * bind locates fourteen children in a fixed order and either returns a fully populated binding or
 * throws, naming the first id not found.
 */
package com.selroza.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.selroza.player.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Private and returned through getRoot typed as LinearLayout, matching the cast made in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton backBtn;

  @NonNull
  public final MaterialButton checkBtn;

  @NonNull
  public final MaterialButton exportDiagBtn;

  @NonNull
  public final TextView homeActionStatus;

  @NonNull
  public final TextView homeDiag;

  @NonNull
  public final TextView homeDiagSummary;

  @NonNull
  public final TextView homeHint;

  @NonNull
  public final TextView homeStatus;

  @NonNull
  public final MaterialButton refreshDiagBtn;

  @NonNull
  public final MaterialButton reindexBtn;

  @NonNull
  public final MaterialButton restoreHomeBtn;

  @NonNull
  public final MaterialButton setHomeBtn;

  /**
   * A SwitchCompat from AppCompat; only the reference is held here, and its checked state is never
   * read or set by this class.
   */
  @NonNull
  public final SwitchCompat switchBoot;

  @NonNull
  public final TextView versionValue;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton backBtn,
      @NonNull MaterialButton checkBtn, @NonNull MaterialButton exportDiagBtn,
      @NonNull TextView homeActionStatus, @NonNull TextView homeDiag,
      @NonNull TextView homeDiagSummary, @NonNull TextView homeHint, @NonNull TextView homeStatus,
      @NonNull MaterialButton refreshDiagBtn, @NonNull MaterialButton reindexBtn,
      @NonNull MaterialButton restoreHomeBtn, @NonNull MaterialButton setHomeBtn,
      @NonNull SwitchCompat switchBoot, @NonNull TextView versionValue) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.checkBtn = checkBtn;
    this.exportDiagBtn = exportDiagBtn;
    this.homeActionStatus = homeActionStatus;
    this.homeDiag = homeDiag;
    this.homeDiagSummary = homeDiagSummary;
    this.homeHint = homeHint;
    this.homeStatus = homeStatus;
    this.refreshDiagBtn = refreshDiagBtn;
    this.reindexBtn = reindexBtn;
    this.restoreHomeBtn = restoreHomeBtn;
    this.setHomeBtn = setHomeBtn;
    this.switchBoot = switchBoot;
    this.versionValue = versionValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with a null parent, so no container layout params are applied to the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to build the root's layout params; the explicit addView below does the
    // attaching and dereferences parent, so a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose descendants carry all fourteen ids; the view need not come from
   * inflate, but it must be a LinearLayout for the final cast.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so a missing view can be named in the exception.
    int id;
    // A null from any lookup breaks out of this labelled block and skips the remaining lookups, so
    // if homeHint and versionValue are both absent, only homeHint is reported.
    missingId: {
      id = R.id.backBtn;
      ImageButton backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.checkBtn;
      MaterialButton checkBtn = ViewBindings.findChildViewById(rootView, id);
      if (checkBtn == null) {
        break missingId;
      }

      id = R.id.exportDiagBtn;
      MaterialButton exportDiagBtn = ViewBindings.findChildViewById(rootView, id);
      if (exportDiagBtn == null) {
        break missingId;
      }

      id = R.id.homeActionStatus;
      TextView homeActionStatus = ViewBindings.findChildViewById(rootView, id);
      if (homeActionStatus == null) {
        break missingId;
      }

      id = R.id.homeDiag;
      TextView homeDiag = ViewBindings.findChildViewById(rootView, id);
      if (homeDiag == null) {
        break missingId;
      }

      id = R.id.homeDiagSummary;
      TextView homeDiagSummary = ViewBindings.findChildViewById(rootView, id);
      if (homeDiagSummary == null) {
        break missingId;
      }

      id = R.id.homeHint;
      TextView homeHint = ViewBindings.findChildViewById(rootView, id);
      if (homeHint == null) {
        break missingId;
      }

      id = R.id.homeStatus;
      TextView homeStatus = ViewBindings.findChildViewById(rootView, id);
      if (homeStatus == null) {
        break missingId;
      }

      id = R.id.refreshDiagBtn;
      MaterialButton refreshDiagBtn = ViewBindings.findChildViewById(rootView, id);
      if (refreshDiagBtn == null) {
        break missingId;
      }

      id = R.id.reindexBtn;
      MaterialButton reindexBtn = ViewBindings.findChildViewById(rootView, id);
      if (reindexBtn == null) {
        break missingId;
      }

      id = R.id.restoreHomeBtn;
      MaterialButton restoreHomeBtn = ViewBindings.findChildViewById(rootView, id);
      if (restoreHomeBtn == null) {
        break missingId;
      }

      id = R.id.setHomeBtn;
      MaterialButton setHomeBtn = ViewBindings.findChildViewById(rootView, id);
      if (setHomeBtn == null) {
        break missingId;
      }

      id = R.id.switchBoot;
      // findChildViewById is generic, so the result is typed by this assignment; a view with this
      // id of another class fails here with ClassCastException rather than reaching the missing-id
      // path.
      SwitchCompat switchBoot = ViewBindings.findChildViewById(rootView, id);
      if (switchBoot == null) {
        break missingId;
      }

      id = R.id.versionValue;
      TextView versionValue = ViewBindings.findChildViewById(rootView, id);
      if (versionValue == null) {
        break missingId;
      }

      // Reached only with all fourteen views found, so every constructor argument is non-null.
      return new ActivitySettingsBinding((LinearLayout) rootView, backBtn, checkBtn, exportDiagBtn,
          homeActionStatus, homeDiag, homeDiagSummary, homeHint, homeStatus, refreshDiagBtn,
          reindexBtn, restoreHomeBtn, setHomeBtn, switchBoot, versionValue);
    }
    // Reached only through a break, so id is the first lookup that returned null, and
    // getResourceName gives its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
