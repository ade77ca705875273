// Stand-in for React Native: its JavaScript engine and the app's bundle are not part of this
// code, so nothing renders the component. Written from this code's callers, not from the library.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/** An Activity that shows an empty root view, tagged with the component it would render. */
public abstract class ReactActivity extends Activity {

    /** The name of the component registered from JavaScript that this screen renders. */
    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows an empty view, where React Native would render the named JavaScript component.
        FrameLayout rootView = new FrameLayout(this);
        rootView.setTag(getMainComponentName());
        setContentView(rootView);
    }
}
