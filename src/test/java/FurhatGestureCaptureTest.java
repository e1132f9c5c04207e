/*
 * Drives the gesture capture sketch end to end: it starts the sketch once in its own window with a
 * temporary sketch folder, then checks its controls, the messages in its action label and the JSON
 * gesture files it writes. All tests share that one sketch and folder. The two tests with an
 * @Order run first, so they see the state right after start, before any file is selected. The rest
 * write CSV input with rows() and select(), start generation by a posted click or a direct handler
 * call, and read the output back with frames(). Posted mouse and key events are dispatched later
 * by the sketch, so their effects are polled with waitFor().
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import g4p_controls.GCheckbox;
import g4p_controls.GEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import processing.core.PApplet;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/** Runs the sketch as its main does, in a window on the display, with the sketch's folder in a temporary one. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FurhatGestureCaptureTest {
  /**
   * One folder for the whole class; every test's CSV input and gesture output land here, so file
   * names differ per test.
   */
  @TempDir static Path dir;
  static FurhatGestureCapture sketch;

  @BeforeAll
  static void start() throws Exception {
    sketch = new FurhatGestureCapture();
    // runSketch returns before the sketch has drawn, hence the wait for its first frame before any
    // test touches the controls.
    PApplet.runSketch(new String[] {"--sketch-path=" + dir, "FurhatGestureCapture"}, sketch);
    waitFor(() -> sketch.frameCount > 0);
  }

  @Test
  @Order(1)
  void startBuildsEveryControl() {
    // This test runs first, so nothing has yet replaced the start-up text in the action label.
    assertEquals("v0.0.6", sketch.lblAction.getText());
    assertEquals("newGesture", sketch.txfGestureName.getText());
    assertTrue(sketch.cbxEyes.isSelected() && sketch.cbxEyeBrows.isSelected() && sketch.cbxMouth.isSelected() && sketch.cbxNeck.isSelected());
  }

  @Test
  @Order(2)
  void generateWithoutAFileAsksForOne() {
    // Calls the handler directly while no CSV has been selected, because this test is ordered
    // before every test that calls select().
    sketch.handleButtonEvents(sketch.btnGenerateGesture, GEvent.CLICKED);
    assertEquals("<<< You must select a .csv file before generating gesture >>>", sketch.lblAction.getText());
  }

  @Test
  void selectingACsvShowsItsNameAndNamesTheGesture() throws Exception {
    select("wave.csv", rows());
    assertEquals("wave.csv", sketch.btnLoadFileTitle.getText());
    assertEquals("wave", sketch.txfGestureName.getText());
  }

  @Test
  void generateButtonWritesTheGesture() throws Exception {
    select("smile.csv", rows());
    // The click has to land inside the generate button's box, since GControl.mouseEvent checks
    // only the action and the bounds; the label then changes asynchronously.
    click(120, 320);
    waitFor(() -> sketch.lblAction.getText().equals("<<< Generated smile.json >>>"));
    JSONArray frames = frames("smile");
    // Row r of rows() has timecode frame 6r, 100 ms apart, so the first three frames sit at 0.5 s
    // plus 0.0, 0.1 and 0.2.
    assertEquals(4, frames.size());
    JSONObject first = frames.getJSONObject(0).getJSONObject("params");
    assertEquals(sketch.ARparams.length, first.size());
    assertEquals(0.5f, first.getFloat("EYE_BLINK_LEFT"));
    assertEquals(0.3f, first.getFloat("JAW_OPEN"));
    // These are rows()'s HeadYaw 0.2 and HeadPitch 0.1 as the sketch writes them, with the pitch's
    // sign flipped.
    assertEquals(11.5f, first.getFloat("NECK_PAN"));
    assertEquals(-5.7f, first.getFloat("NECK_TILT"));
    // format(-1) gives compact one-line JSON, so the whole params object is compared and no other
    // key can hide in it.
    assertEquals("{\"EYE_BLINK_LEFT\":0.5}", frames.getJSONObject(1).getJSONObject("params").format(-1));
    assertEquals("{\"EYE_BLINK_LEFT\":0}", frames.getJSONObject(2).getJSONObject("params").format(-1));
    float[] times = {0.5f, 0.6f, 0.7f, 1.35f};
    for (int i = 0; i < times.length; i++) assertEquals(times[i], frames.getJSONObject(i).getJSONArray("time").getFloat(0));
    assertTrue(frames.getJSONObject(3).getJSONObject("params").getBoolean("reset"));
  }

  @Test
  void focusedFieldShowsItsHelpAndTakesTypedText() throws Exception {
    select("wave.csv", rows());
    click(30, 60);
    waitFor(() -> sketch.lblAction.getText().equals("The name you want the gesture to have."));
    // TYPE events go to the focused field: two backspaces turn "wave" into "wa", then 'v' and 'y'
    // give "wavy".
    for (char key : new char[] {PApplet.BACKSPACE, PApplet.BACKSPACE, 'v', 'y'}) sketch.postEvent(new KeyEvent(null, 0, KeyEvent.TYPE, 0, key, 0));
    waitFor(() -> sketch.txfGestureName.getText().equals("wavy"));
    // TAB must arrive as a PRESS for the tab manager to move the focus; the next field's help text
    // then replaces the label.
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, PApplet.TAB, PApplet.TAB));
    waitFor(() -> sketch.lblAction.getText().startsWith("Minimum amount of milliseconds"));
    sketch.handleButtonEvents(sketch.btnGenerateGesture, GEvent.CLICKED);
    assertTrue(new File(dir.toFile(), "wavy.json").isFile());
  }

  @Test
  void clickedCheckboxTogglesAndShowsItsHelp() throws Exception {
    click(27, 270);
    waitFor(() -> !sketch.cbxEyes.isSelected());
    waitFor(() -> sketch.lblAction.getText().equals("Deselect to ignore all eye movements when generating gesture."));
    // setSelected fires no handler, so this only restores the default state for later tests.
    sketch.cbxEyes.setSelected(true);
  }

  @Test
  void deselectedFacePartsAreLeftOutAndAudioAddsItsFrame() throws Exception {
    select("nod.csv", rows());
    tick(false);
    try {
      sketch.handleButtonEvents(sketch.btnGenerateGesture, GEvent.CLICKED);
    } finally {
      // The finally block restores the default ticks even when generation throws, so later tests
      // do not inherit them.
      tick(true);
    }
    JSONArray frames = frames("nod");
    // With audio ticked, an extra first frame carries the audio path at the first time, pushing
    // the params to frame 1.
    assertEquals("classpath:audio/nod.wav", frames.getJSONObject(0).getString("audio"));
    assertEquals(0.5f, frames.getJSONObject(0).getJSONArray("time").getFloat(0));
    JSONObject first = frames.getJSONObject(1).getJSONObject("params");
    assertTrue(first.hasKey("EYE_BLINK_LEFT"));
    for (String left : new String[] {"EYE_LOOK_IN_LEFT", "BROW_INNER_UP", "MOUTH_CLOSE", "JAW_OPEN", "CHEEK_SQUINT_LEFT", "NECK_TILT"}) assertFalse(first.hasKey(left), left);
  }

  @Test
  void badlyFormedCsvIsReported() throws Exception {
    // Three faults: a renamed header column, a non-digit in a timecode, and a timecode with one
    // field too few.
    for (String csv : new String[] {rows().replace(",HeadPitch", ",Pitch"), rows().replace("00:00:00:06", "00:00:0x:06"),
        rows().replace("00:00:00:06", "00:00:06")}) {
      // Cleared so the assertion sees only this round's message.
      sketch.lblAction.setText("");
      select("bad.csv", csv);
      sketch.handleButtonEvents(sketch.btnGenerateGesture, GEvent.CLICKED);
      assertEquals("<<< .csv file badly formed. Update Live Link App and re-record >>>", sketch.lblAction.getText());
      assertFalse(Files.exists(dir.resolve("bad.json")), "no partly written gesture is left");
    }
  }

  @Test
  void generatingAgainGivesTheSameFile() throws Exception {
    select("again.csv", rows());
    sketch.handleButtonEvents(sketch.btnGenerateGesture, GEvent.CLICKED);
    String first = Files.readString(dir.resolve("again.json"));
    sketch.handleButtonEvents(sketch.btnGenerateGesture, GEvent.CLICKED);
    assertEquals(first, Files.readString(dir.resolve("again.json")));
    assertEquals(sketch.ARparams.length, frames("again").getJSONObject(0).getJSONObject("params").size());
  }

  /** A Timecode column and every ARparams column; rows 100 ms apart, the eye opening after the second. */
  static String rows() {
    StringBuilder csv = new StringBuilder("Timecode");
    for (String[] param : sketch.ARparams) csv.append(',').append(param[1]);
    for (int row = 0; row < 4; row++) {
      // Timecodes read hh:mm:ss:ff, giving frames 00, 06, 12 and 18.
      csv.append(String.format("\n00:00:00:%02d", row * 6));
      for (String[] param : sketch.ARparams) {
        // EyeBlinkLeft is 0.5 on rows 0 and 1, then 0; JawOpen, HeadYaw and HeadPitch are
        // constant; every other column is 0.
        csv.append(',').append(param[1].equals("EyeBlinkLeft") ? (row < 2 ? "0.5" : "0")
            : param[1].equals("JawOpen") ? "0.3" : param[1].equals("HeadYaw") ? "0.2" : param[1].equals("HeadPitch") ? "0.1" : "0");
      }
    }
    return csv.toString();
  }

  static void select(String name, String csv) throws Exception {
    File file = Files.writeString(dir.resolve(name), csv).toFile();
    // Hands the file straight to fileSelected, so no file dialog opens.
    sketch.fileSelected(file);
  }

  static JSONArray frames(String gesture) {
    return sketch.loadJSONObject(new File(dir.toFile(), gesture + ".json")).getJSONArray("frames");
  }

  /** Ticks the four face parts, with the audio box the other way round, as at the start or the reverse. */
  static void tick(boolean faceParts) {
    sketch.cbxAudio.setSelected(!faceParts);
    for (GCheckbox part : new GCheckbox[] {sketch.cbxEyes, sketch.cbxEyeBrows, sketch.cbxMouth, sketch.cbxNeck}) part.setSelected(faceParts);
  }

  static void click(int x, int y) {
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.CLICK, 0, x, y, PApplet.LEFT, 1));
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Polls up to 100 times, 50 ms apart (about 5 s), and the final assertion fails the test on
    // timeout.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(done.getAsBoolean());
  }
}
