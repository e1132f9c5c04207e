/* Stand-in for the G4P GUI library: written from the sketch's calls, not the library's code. */
package g4p_controls;

import processing.core.PApplet;

public class GTextField extends GEditableTextControl {
  /** The scrollbar policy is not used. */
  public GTextField(PApplet app, float x, float y, float w, float h, int scrollbars) {
    super(app, x, y, w, h);
  }
}
