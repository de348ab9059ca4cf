/*
 * Unlike CameraX's PreviewView, ignores its scaleType and implementationMode layout attributes.
 */
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for CameraX's PreviewView (androidx.camera:camera-view is not on Maven Central): a
 * plain FrameLayout with the constructors that layout inflation uses, so that
 * activity_scan_bind inflates. It shows no camera preview.
 */
public class PreviewView extends FrameLayout {
    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
