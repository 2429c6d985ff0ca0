/*
 * Holds typed references to the login layout's views, so callers reach them through fields rather
 * than repeated id lookups. Both inflate overloads build the layout and pass its root to bind.
 * bind finds the five required children and returns a binding only when all are present. Otherwise
 * it throws, naming the first absent id.
 */
package com.selroza.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.selroza.player.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout form;

  @NonNull
  public final MaterialButton loginBtn;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final EditText usernameInput;

  private ActivityLoginBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout form,
      @NonNull MaterialButton loginBtn, @NonNull EditText passwordInput,
      @NonNull ProgressBar progress, @NonNull EditText usernameInput) {
    this.rootView = rootView;
    this.form = form;
    this.loginBtn = loginBtn;
    this.passwordInput = passwordInput;
    this.progress = progress;
    this.usernameInput = usernameInput;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build the root's layout params, and attaching happens on the next
    // line, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so a missing view can be named in the exception.
    int id;
    // Lookups run in this order, and a break skips the rest; for example, with form found and
    // loginBtn absent, id is R.id.loginBtn and the later views are never searched.
    missingId: {
      id = R.id.form;
      LinearLayout form = ViewBindings.findChildViewById(rootView, id);
      if (form == null) {
        break missingId;
      }

      id = R.id.loginBtn;
      MaterialButton loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.usernameInput;
      EditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast throws ClassCastException if the root
      // passed in is not a FrameLayout.
      return new ActivityLoginBinding((FrameLayout) rootView, form, loginBtn, passwordInput,
          progress, usernameInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
