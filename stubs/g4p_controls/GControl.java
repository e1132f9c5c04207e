/* Stand-in for the G4P GUI library: written from the sketch's calls, not the library's code. */
package g4p_controls;

import processing.core.PApplet;
import processing.event.MouseEvent;

/** A control's box on the sketch, drawn after the sketch's draw(); a mouse click on it calls clicked(). */
public abstract class GControl {
  final PApplet app;
  final float x, y, w, h;
  String text;

  GControl(PApplet app, float x, float y, float w, float h, String text) {
    this.app = app; this.x = x; this.y = y; this.w = w; this.h = h; this.text = text;
    app.registerMethod("draw", this);
    app.registerMethod("mouseEvent", this);
  }

  public String getText() { return text; }

  public void setText(String text) { this.text = text; }

  public void draw() {
    app.pushStyle();
    app.textAlign(PApplet.LEFT, PApplet.CENTER);
    paint();
    app.popStyle();
  }

  abstract void paint();

  public void mouseEvent(MouseEvent e) {
    if (e.getAction() == MouseEvent.CLICK && e.getX() >= x && e.getX() < x + w && e.getY() >= y && e.getY() < y + h) clicked();
  }

  void clicked() {}

  /** Calls the sketch's handler of that name, when the sketch has one. */
  void fire(String handler, Class<?> type, GEvent event) {
    try {
      app.getClass().getMethod(handler, type, GEvent.class).invoke(app, this, event);
    } catch (NoSuchMethodException e) {
      // the sketch does not listen for these events
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }
}
