/* Stand-in for the G4P GUI library: written from the sketch's calls, not the library's code. */
package g4p_controls;

import processing.core.PApplet;

public class GCheckbox extends GToggleControl {
  public GCheckbox(PApplet app, float x, float y, float w, float h) {
    this(app, x, y, w, h, "");
  }

  public GCheckbox(PApplet app, float x, float y, float w, float h, String text) {
    super(app, x, y, w, h, text);
  }
}
