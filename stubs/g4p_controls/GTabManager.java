/* Stand-in for the G4P GUI library: written from the sketch's calls, not the library's code. */
package g4p_controls;

import processing.event.KeyEvent;

/** TAB moves the focus to the next control of its list, SHIFT+TAB to the one before, wrapping round. */
public class GTabManager {
  private Focusable[] controls;

  public void addControls(Focusable[] controls) {
    this.controls = controls;
    if (controls.length > 0) controls[0].getPApplet().registerMethod("keyEvent", this);
  }

  public void keyEvent(KeyEvent e) {
    if (e.getAction() != KeyEvent.PRESS || e.getKey() != '\t') return;
    for (int i = 0; i < controls.length; i++) {
      if (controls[i].hasFocus()) {
        int step = e.isShiftDown() ? controls.length - 1 : 1;
        controls[(i + step) % controls.length].focus();
        return;
      }
    }
  }
}
