// Plain stand-in for the Flutter engine's text input plugin: its state as public fields.
package io.flutter.plugin.editing;

import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import records.InputTargetRecord;
import textinput.EditState;
import textinput.InputConfiguration;

public class k {
    public final View a;
    public final InputMethodManager b;
    public InputTargetRecord e;
    public InputConfiguration f;
    public g_2 h;
    public boolean i;
    public Object j;
    public Rect m;
    public EditState o;
    public boolean p;

    public k(View view) {
        a = view;
        b = view.getContext().getSystemService(InputMethodManager.class);
        h = new g_2(null, view);
    }

    // The engine's clearing of the previous client; nothing of it is held here.
    public void d() {}

    // The engine's setup of the input type for a configuration; nothing of it is held here.
    public void e(InputConfiguration configuration) {}
}
