/* Stand-in for the G4P GUI library: written from the sketch's calls, not the library's code. */
package g4p_controls;

import processing.core.PApplet;

/** A box that a click ticks or clears, with its text beside it. */
public class GToggleControl extends GControl {
  private boolean selected;

  GToggleControl(PApplet app, float x, float y, float w, float h, String text) {
    super(app, x, y, w, h, text);
  }

  public boolean isSelected() { return selected; }

  public void setSelected(boolean selected) { this.selected = selected; }

  void paint() {
    float top = y + h / 2 - 7;
    app.stroke(0);
    app.fill(255);
    app.rect(x, top, 14, 14);
    if (selected) {
      app.strokeWeight(2);
      app.line(x + 3, top + 7, x + 6, top + 11);
      app.line(x + 6, top + 11, x + 11, top + 3);
    }
    app.fill(0);
    app.text(text, x + 18, y + h / 2);
  }

  void clicked() {
    selected = !selected;
    fire("handleToggleControlEvents", GToggleControl.class, selected ? GEvent.SELECTED : GEvent.DESELECTED);
  }
}
