/* Stand-in for the G4P GUI library: written from the sketch's calls, not the library's code. */
package g4p_controls;

import processing.core.PApplet;
import processing.event.KeyEvent;

/** Text in a box; a click gives it the focus, and the focused control takes the typed keys. */
public class GEditableTextControl extends GControl implements Focusable {
  private static GEditableTextControl focused;

  GEditableTextControl(PApplet app, float x, float y, float w, float h) {
    super(app, x, y, w, h, "");
    app.registerMethod("keyEvent", this);
  }

  public PApplet getPApplet() { return app; }

  public boolean hasFocus() { return focused == this; }

  public void focus() {
    if (focused == this) return;
    focused = this;
    fire("handleTextEvents", GEditableTextControl.class, GEvent.GETS_FOCUS);
  }

  void paint() {
    app.stroke(hasFocus() ? 0 : 150);
    app.fill(255);
    app.rect(x, y, w, h);
    app.fill(0);
    app.text(text, x + 4, y + h / 2);
    if (hasFocus()) {
      float caret = x + 5 + app.textWidth(text);
      app.line(caret, y + 3, caret, y + h - 3);
    }
  }

  void clicked() { focus(); }

  public void keyEvent(KeyEvent e) {
    if (!hasFocus() || e.getAction() != KeyEvent.TYPE) return;
    char key = e.getKey();
    if (key == PApplet.BACKSPACE) {
      if (!text.isEmpty()) text = text.substring(0, text.length() - 1);
    } else if (key >= ' ' && key != PApplet.DELETE && key != PApplet.CODED) {
      text += key;
    }
  }
}
