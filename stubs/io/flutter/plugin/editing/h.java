// Plain stand-in for the Flutter engine's spell check: it takes the request.
package io.flutter.plugin.editing;

import textinput.ReplyResult;

public class h {
    public String locale;
    public String text;
    public ReplyResult result;

    public void a(String locale, String text, ReplyResult result) {
        this.locale = locale;
        this.text = text;
        this.result = result;
    }
}
