// Plain stand-in for the Flutter engine's editing state: the state and its listeners.
package io.flutter.plugin.editing;

import android.view.View;

import java.util.ArrayList;

import textinput.EditState;

public class g_2 {
    public final ArrayList<k> listeners = new ArrayList<>();
    public final View view;
    public EditState state;

    public g_2(EditState state, View view) {
        this.state = state;
        this.view = view;
    }

    public void a(k listener) {
        listeners.add(listener);
    }

    public void e(k listener) {
        listeners.remove(listener);
    }

    public void f(EditState state) {
        this.state = state;
    }
}
