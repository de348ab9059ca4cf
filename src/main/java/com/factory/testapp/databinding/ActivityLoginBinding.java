/*
 * Wraps the login layout's views in one typed holder. inflate loads activity_login and passes its
 * root to bind. bind finds the button, both text inputs and the title by id, and only then builds
 * an instance, so every public field is non-null. A missing child stops construction with an
 * exception naming that child.
 */
package com.factory.testapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.factory.testapp.R;

/** Linear-layout binding for the factory-test login screen. */
public final class ActivityLoginBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnLogin;

    @NonNull
    public final EditText inputPass;

    @NonNull
    public final EditText inputUser;

    @NonNull
    public final TextView title;

    /**
     * Private, so each instance comes from bind, which has already checked that every argument is
     * non-null.
     */
    private ActivityLoginBinding(
            @NonNull LinearLayout rootView,
            @NonNull Button btnLogin,
            @NonNull EditText inputPass,
            @NonNull EditText inputUser,
            @NonNull TextView title
    ) {
        this.rootView = rootView;
        this.btnLogin = btnLogin;
        this.inputPass = inputPass;
        this.inputUser = inputUser;
        this.title = title;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing parent with attachToRoot false sizes the root for that parent without adding it.
        // If attachToParent is true, parent must be non-null, because addView is called on it.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView) {
        // id always holds the most recently searched id, so the first failed lookup falls through
        // to the throw with that id. For example, a root without inputPass gives a message ending
        // in id/inputPass.
        int id = R.id.btnLogin;
        Button btnLogin = ViewBindings.findChildViewById(rootView, id);
        if (btnLogin != null) {
            id = R.id.inputPass;
            EditText inputPass = ViewBindings.findChildViewById(rootView, id);
            if (inputPass != null) {
                id = R.id.inputUser;
                EditText inputUser = ViewBindings.findChildViewById(rootView, id);
                if (inputUser != null) {
                    id = R.id.title;
                    TextView title = ViewBindings.findChildViewById(rootView, id);
                    if (title != null) {
                        // The cast requires the layout's root to be a LinearLayout; any other root
                        // type throws ClassCastException.
                        return new ActivityLoginBinding((LinearLayout) rootView, btnLogin, inputPass, inputUser, title);
                    }
                }
            }
        }

        String missingView = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingView));
    }
}
