/* Stand-in for the G4P GUI library: written from the sketch's calls, not the library's code. */
package g4p_controls;

public enum GEvent { CLICKED, SELECTED, DESELECTED, GETS_FOCUS }
