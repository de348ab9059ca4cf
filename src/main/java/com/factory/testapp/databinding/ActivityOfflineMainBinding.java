/*
 * Binds the offline layout's eighteen child views: nine buttons, one text input and seven text
 * views under a ScrollView root. inflate loads activity_offline_main and delegates to bind. bind
 * searches for each view in declaration order and stops at the first one it cannot find. An
 * instance exists only when every lookup succeeded. The failure message names only the first
 * missing view, so fixing one layout error can reveal the next on the following run.
 */
package com.factory.testapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.factory.testapp.R;

/** Offline workflow layout binding for the generic factory-test application. */
public final class ActivityOfflineMainBinding implements ViewBinding {
    /**
     * Typed as ScrollView because bind casts the layout root to that class; a layout with a
     * different root type fails in bind.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Four buttons of the same kind, each bound independently; the 1h, 24h, 48h and 72h suffixes
     * are only their ids.
     */
    @NonNull
    public final Button btnAging1h;

    @NonNull
    public final Button btnAging24h;

    @NonNull
    public final Button btnAging48h;

    @NonNull
    public final Button btnAging72h;

    @NonNull
    public final Button btnBackHome;

    @NonNull
    public final Button btnExport;

    @NonNull
    public final Button btnStartAging;

    @NonNull
    public final Button btnStartFunc;

    @NonNull
    public final Button btnSync;

    /**
     * The only EditText in this binding; like every field, it is final and set once in the
     * constructor.
     */
    @NonNull
    public final EditText etSn;

    /**
     * The seven TextViews run from tvAgingAnomaly to tvRecords, matching both the constructor
     * parameter order and the bind lookup order.
     */
    @NonNull
    public final TextView tvAgingAnomaly;

    @NonNull
    public final TextView tvAgingLive;

    @NonNull
    public final TextView tvFuncProgress;

    @NonNull
    public final TextView tvFuncResult;

    @NonNull
    public final TextView tvNetStatus;

    @NonNull
    public final TextView tvOfflineHint;

    @NonNull
    public final TextView tvRecords;

    /**
     * Private, so only bind creates instances. Arguments are positional, so the order here must
     * match the call in bind exactly: swapping two same-typed arguments would compile but bind
     * each field to the wrong view.
     */
    private ActivityOfflineMainBinding(
            @NonNull ScrollView rootView,
            @NonNull Button btnAging1h,
            @NonNull Button btnAging24h,
            @NonNull Button btnAging48h,
            @NonNull Button btnAging72h,
            @NonNull Button btnBackHome,
            @NonNull Button btnExport,
            @NonNull Button btnStartAging,
            @NonNull Button btnStartFunc,
            @NonNull Button btnSync,
            @NonNull EditText etSn,
            @NonNull TextView tvAgingAnomaly,
            @NonNull TextView tvAgingLive,
            @NonNull TextView tvFuncProgress,
            @NonNull TextView tvFuncResult,
            @NonNull TextView tvNetStatus,
            @NonNull TextView tvOfflineHint,
            @NonNull TextView tvRecords
    ) {
        this.rootView = rootView;
        this.btnAging1h = btnAging1h;
        this.btnAging24h = btnAging24h;
        this.btnAging48h = btnAging48h;
        this.btnAging72h = btnAging72h;
        this.btnBackHome = btnBackHome;
        this.btnExport = btnExport;
        this.btnStartAging = btnStartAging;
        this.btnStartFunc = btnStartFunc;
        this.btnSync = btnSync;
        this.etSn = etSn;
        this.tvAgingAnomaly = tvAgingAnomaly;
        this.tvAgingLive = tvAgingLive;
        this.tvFuncProgress = tvFuncProgress;
        this.tvFuncResult = tvFuncResult;
        this.tvNetStatus = tvNetStatus;
        this.tvOfflineHint = tvOfflineHint;
        this.tvRecords = tvRecords;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        // Returns the ScrollView itself, which is the view a caller hands to setContentView or
        // adds to a parent.
        return rootView;
    }

    @NonNull
    public static ActivityOfflineMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for a detached inflate: a null parent and no attach, so the root gets no
        // parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityOfflineMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The inflater sees parent only for layout params; attaching happens separately below.
        // That step needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_offline_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityOfflineMainBinding bind(@NonNull View rootView) {
        // Starts an eighteen-step chain. Each find runs only after the one before it returned
        // non-null, and id is updated before each search so the throw at the end names the view
        // that failed.
        int id = R.id.btnAging1h;
        Button btnAging1h = ViewBindings.findChildViewById(rootView, id);
        if (btnAging1h != null) {
            id = R.id.btnAging24h;
            Button btnAging24h = ViewBindings.findChildViewById(rootView, id);
            if (btnAging24h != null) {
                id = R.id.btnAging48h;
                Button btnAging48h = ViewBindings.findChildViewById(rootView, id);
                if (btnAging48h != null) {
                    id = R.id.btnAging72h;
                    Button btnAging72h = ViewBindings.findChildViewById(rootView, id);
                    if (btnAging72h != null) {
                        // btnBackHome is searched only once all four aging buttons are found; if
                        // any is absent, id still names that button and this search never runs.
                        id = R.id.btnBackHome;
                        Button btnBackHome = ViewBindings.findChildViewById(rootView, id);
                        if (btnBackHome != null) {
                            id = R.id.btnExport;
                            Button btnExport = ViewBindings.findChildViewById(rootView, id);
                            if (btnExport != null) {
                                id = R.id.btnStartAging;
                                Button btnStartAging = ViewBindings.findChildViewById(rootView, id);
                                if (btnStartAging != null) {
                                    id = R.id.btnStartFunc;
                                    Button btnStartFunc = ViewBindings.findChildViewById(rootView, id);
                                    if (btnStartFunc != null) {
                                        // Last of the nine Button lookups; findChildViewById
                                        // returns the declared type, so a view with this id but
                                        // another class would fail at this assignment.
                                        id = R.id.btnSync;
                                        Button btnSync = ViewBindings.findChildViewById(rootView, id);
                                        if (btnSync != null) {
                                            // Switches to EditText for etSn; the same failure rule
                                            // applies.
                                            id = R.id.etSn;
                                            EditText etSn = ViewBindings.findChildViewById(rootView, id);
                                            if (etSn != null) {
                                                // Starts the seven TextView lookups, which follow
                                                // the same early-exit rule as the buttons.
                                                id = R.id.tvAgingAnomaly;
                                                TextView tvAgingAnomaly = ViewBindings.findChildViewById(rootView, id);
                                                if (tvAgingAnomaly != null) {
                                                    id = R.id.tvAgingLive;
                                                    TextView tvAgingLive = ViewBindings.findChildViewById(rootView, id);
                                                    if (tvAgingLive != null) {
                                                        id = R.id.tvFuncProgress;
                                                        TextView tvFuncProgress = ViewBindings.findChildViewById(rootView, id);
                                                        if (tvFuncProgress != null) {
                                                            id = R.id.tvFuncResult;
                                                            TextView tvFuncResult = ViewBindings.findChildViewById(rootView, id);
                                                            if (tvFuncResult != null) {
                                                                // Example: if only tvNetStatus is missing, the
                                                                // twelve earlier finds succeed, id is set to
                                                                // R.id.tvNetStatus here, the find returns null, and
                                                                // the exception names tvNetStatus; tvOfflineHint and
                                                                // tvRecords are never searched.
                                                                id = R.id.tvNetStatus;
                                                                TextView tvNetStatus = ViewBindings.findChildViewById(rootView, id);
                                                                if (tvNetStatus != null) {
                                                                    id = R.id.tvOfflineHint;
                                                                    TextView tvOfflineHint = ViewBindings.findChildViewById(rootView, id);
                                                                    if (tvOfflineHint != null) {
                                                                        // Final lookup; success here is the only path that
                                                                        // reaches the constructor.
                                                                        id = R.id.tvRecords;
                                                                        TextView tvRecords = ViewBindings.findChildViewById(rootView, id);
                                                                        if (tvRecords != null) {
                                                                            // The cast to ScrollView happens only after all
                                                                            // children are found, so a wrong root type surfaces
                                                                            // as ClassCastException rather than as a
                                                                            // missing-view error.
                                                                            return new ActivityOfflineMainBinding(
                                                                                    (ScrollView) rootView,
                                                                                    btnAging1h,
                                                                                    btnAging24h,
                                                                                    btnAging48h,
                                                                                    btnAging72h,
                                                                                    btnBackHome,
                                                                                    btnExport,
                                                                                    btnStartAging,
                                                                                    btnStartFunc,
                                                                                    btnSync,
                                                                                    etSn,
                                                                                    tvAgingAnomaly,
                                                                                    tvAgingLive,
                                                                                    tvFuncProgress,
                                                                                    tvFuncResult,
                                                                                    tvNetStatus,
                                                                                    tvOfflineHint,
                                                                                    tvRecords
                                                                            );
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached from whichever nested check failed first; id then holds that view's id, which is
        // turned into its resource name for the message.
        String missingView = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingView));
    }
}
