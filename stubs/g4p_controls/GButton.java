/* Stand-in for the G4P GUI library: written from the sketch's calls, not the library's code. */
package g4p_controls;

import processing.core.PApplet;

public class GButton extends GControl {
  public GButton(PApplet app, float x, float y, float w, float h, String text) {
    super(app, x, y, w, h, text);
  }

  void paint() {
    app.stroke(60);
    app.fill(150, 180, 255);
    app.rect(x, y, w, h, 4);
    app.fill(0);
    app.textAlign(PApplet.CENTER, PApplet.CENTER);
    app.text(text, x + w / 2, y + h / 2);
  }

  void clicked() { fire("handleButtonEvents", GButton.class, GEvent.CLICKED); }
}
