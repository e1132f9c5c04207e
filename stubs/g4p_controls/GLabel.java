/* Stand-in for the G4P GUI library: written from the sketch's calls, not the library's code. */
package g4p_controls;

import processing.core.PApplet;

public class GLabel extends GControl {
  private boolean opaque;

  public GLabel(PApplet app, float x, float y, float w, float h, String text) {
    super(app, x, y, w, h, text);
  }

  public void setOpaque(boolean opaque) { this.opaque = opaque; }

  void paint() {
    if (opaque) {
      app.noStroke();
      app.fill(255, 255, 220);
      app.rect(x, y, w, h);
    }
    app.fill(0);
    app.text(text, x + 2, y + h / 2);
  }
}
