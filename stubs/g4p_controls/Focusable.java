/* Stand-in for the G4P GUI library: written from the sketch's calls, not the library's code. */
package g4p_controls;

import processing.core.PApplet;

/** A control that the tab manager can move the focus to. */
public interface Focusable {
  PApplet getPApplet();

  boolean hasFocus();

  /** Gives this control the focus. */
  void focus();
}
