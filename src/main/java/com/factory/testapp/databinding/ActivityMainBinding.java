/*
 * Binds the main layout's five buttons to typed fields so callers need no per-view lookups. Both
 * inflate overloads load activity_main and finish in bind. bind can also wrap a root inflated
 * elsewhere. bind checks the buttons one at a time in a fixed order and builds the holder only
 * when all five are found. Otherwise it throws, naming the first button it could not find.
 */
package com.factory.testapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.factory.testapp.R;

/** Main Activity layout binding for the generic factory-test workflows. */
public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnAging;

    @NonNull
    public final Button btnBind;

    @NonNull
    public final Button btnFuncTest;

    @NonNull
    public final Button btnOffline;

    @NonNull
    public final Button btnResult;

    /**
     * Reachable only through bind, so each field is a button already confirmed present under the
     * root.
     */
    private ActivityMainBinding(
            @NonNull LinearLayout rootView,
            @NonNull Button btnAging,
            @NonNull Button btnBind,
            @NonNull Button btnFuncTest,
            @NonNull Button btnOffline,
            @NonNull Button btnResult
    ) {
        this.rootView = rootView;
        this.btnAging = btnAging;
        this.btnBind = btnBind;
        this.btnFuncTest = btnFuncTest;
        this.btnOffline = btnOffline;
        this.btnResult = btnResult;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Gives a detached root: with no parent, no parent layout params are applied, and the
        // caller must add the root to a hierarchy itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot stays false so the addView below is the only attach step; that call
        // requires a non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Lookups run btnAging, btnBind, btnFuncTest, btnOffline, btnResult, and each is reached
        // only if the previous one succeeded. Because id is reassigned before each search, a root
        // missing btnOffline fails with btnOffline's name even if btnResult is also absent.
        int id = R.id.btnAging;
        Button btnAging = ViewBindings.findChildViewById(rootView, id);
        if (btnAging != null) {
            id = R.id.btnBind;
            Button btnBind = ViewBindings.findChildViewById(rootView, id);
            if (btnBind != null) {
                id = R.id.btnFuncTest;
                Button btnFuncTest = ViewBindings.findChildViewById(rootView, id);
                if (btnFuncTest != null) {
                    id = R.id.btnOffline;
                    Button btnOffline = ViewBindings.findChildViewById(rootView, id);
                    if (btnOffline != null) {
                        id = R.id.btnResult;
                        Button btnResult = ViewBindings.findChildViewById(rootView, id);
                        if (btnResult != null) {
                            // Reached only when all five lookups are non-null; the cast requires
                            // the layout root to be a LinearLayout.
                            return new ActivityMainBinding(
                                    (LinearLayout) rootView,
                                    btnAging,
                                    btnBind,
                                    btnFuncTest,
                                    btnOffline,
                                    btnResult
                            );
                        }
                    }
                }
            }
        }

        // getResourceName turns the failing id into its package:type/entry name so the message is
        // readable; this step runs only after a lookup returned null.
        String missingView = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingView));
    }
}
