/*
 * Binds the camera-scan layout, holding two text views and a camera preview view under a
 * LinearLayout root. inflate loads activity_scan_bind and passes the root to bind. bind finds the
 * three children in order and throws with the first missing id's name if one is absent.
 */
package com.factory.testapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.factory.testapp.R;

/** Camera-scan layout binding for the generic factory-test application. */
public final class ActivityScanBindBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView bindHint;

    @NonNull
    public final TextView bindTitle;

    /**
     * A PreviewView from the androidx camera view library; bind requires a view of that class with
     * id previewView.
     */
    @NonNull
    public final PreviewView previewView;

    private ActivityScanBindBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView bindHint,
            @NonNull TextView bindTitle,
            @NonNull PreviewView previewView
    ) {
        this.rootView = rootView;
        this.bindHint = bindHint;
        this.bindTitle = bindTitle;
        this.previewView = previewView;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityScanBindBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityScanBindBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Same attach rule as the other bindings: the inflater gets parent only for layout params,
        // and attaching, which needs a non-null parent, happens in the next step.
        View root = inflater.inflate(R.layout.activity_scan_bind, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityScanBindBinding bind(@NonNull View rootView) {
        // Search order is bindHint, bindTitle, then previewView. If bindTitle is missing, id names
        // it and previewView is never searched.
        int id = R.id.bindHint;
        TextView bindHint = ViewBindings.findChildViewById(rootView, id);
        if (bindHint != null) {
            id = R.id.bindTitle;
            TextView bindTitle = ViewBindings.findChildViewById(rootView, id);
            if (bindTitle != null) {
                id = R.id.previewView;
                PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
                if (previewView != null) {
                    // Built only when all three lookups succeed; the root must be a LinearLayout
                    // or the cast throws.
                    return new ActivityScanBindBinding((LinearLayout) rootView, bindHint, bindTitle, previewView);
                }
            }
        }

        String missingView = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingView));
    }
}
