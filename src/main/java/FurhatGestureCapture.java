import g4p_controls.Focusable;
import g4p_controls.GButton;
import g4p_controls.GCheckbox;
import g4p_controls.GEditableTextControl;
import g4p_controls.GEvent;
import g4p_controls.GLabel;
import g4p_controls.GTabManager;
import g4p_controls.GTextField;
import g4p_controls.GToggleControl;

import java.io.File;
import java.io.PrintWriter;

import processing.core.PApplet;
import processing.data.Table;
import processing.data.TableRow;

/*
 * Builds a .json Furhat gesture file from a recorded .csv of ARKit face tracking values.
 */
public class FurhatGestureCapture extends PApplet {
  String version = "0.0.6";
  /**
   * When true, EYE_WIDE_LEFT is never written from its own column and copies the right eye value.
   */
  boolean eyeWidthSame      = false;//Make left eye wide follow right eye wide value or use it's own value?
  float   paramMargin       = 0.04f;//Record next value if it's different by paramMargin (for < 1.0 params)
  float   neckParamMargin   = 1.0f; //Record next value if it's different by paramMargin (for NECK_ params)
  long frameLength   = 50;  //Set minimum milliseconds between frames
  long timePadding   = 500; //Offset added to all frame times
  /**
   * Applies to all parameters except NECK ones.
   */
  float articulationMod   = 1.0f; //Modify Articulation ex. multiply articulationMod by param value
                                 //>1 means more articulated, 0<x>1 less articulated.
  float speedMod          = 1.0f; //Modify speed of gesture ex.  divide timecode by speedMod
                                 //>1 means speed up, 0<x>1 slow down.
  String gestureName = "gestureName";

  String fileName = "";
  Table table; //Stores the .csv table
  PrintWriter output;
  GButton btnLoadFile, btnGenerateGesture;
  GTextField txfGestureName, txfFrameMs, txfTimePaddingMs, txfArticulationMod, txfSpeedMod;
  GLabel lblAction, btnLoadFileTitle;
  GCheckbox cbxAudio, cbxMouth, cbxEyes, cbxNeck, cbxEyeBrows;
  GTabManager tabMan;//for focus events

  String filePath = "";
   
  public void setup() {
    println("=======================================================");
    println("Furhat Gesture Maker - V" + version);
    noStroke();
    //buttons
    int leftPadding = 20;
    int fieldHeight = 20;
    btnLoadFile = new GButton(this, leftPadding, leftPadding, 100, fieldHeight, "Select .csv File");
    btnLoadFileTitle = new GLabel(this, 130, leftPadding, 400, 20, "You must select a file");
    fill(0, 0, 0);
    // width and height come from settings(), so this field is 540 / 2 + 40 - 20 = 290 pixels wide.
    txfGestureName = new GTextField(this, leftPadding, 50, width/2+40-leftPadding, fieldHeight, 0);
    txfGestureName.setText("newGesture");
    new GLabel(this, width/2+50, 50,  200, 20, "Gesture Name");
    txfFrameMs = new GTextField(this, leftPadding, 110, 40, fieldHeight, 0);
    txfFrameMs.setText("50");
    new GLabel(this, leftPadding+50, 110, 200, 20, "ms per frame");
    txfTimePaddingMs = new GTextField(this, width/2, 110, 40, fieldHeight, 0);
    txfTimePaddingMs.setText("500");
    new GLabel(this, width/2+50, 110,  200, 20, "Delay gesture x ms");
    txfArticulationMod = new GTextField(this, leftPadding, 140, 40, fieldHeight, 0);
    txfArticulationMod.setText("1.0");
    new GLabel(this, leftPadding+50, 140, 200, 20, "Articulation modifier");
    txfSpeedMod = new GTextField(this, width/2, 140, 40, fieldHeight, 0);
    txfSpeedMod.setText("1.0");
    new GLabel(this, width/2+50, 140,  200, 20, "Speed modifier");
    tabMan = new GTabManager();//tab manager for focus events
    tabMan.addControls( new Focusable[] {txfGestureName, txfFrameMs, txfTimePaddingMs, txfArticulationMod, txfSpeedMod       });    
    cbxAudio = new GCheckbox(this, leftPadding, 170, 16, fieldHeight);
    new GLabel(this, leftPadding+50, 170, 200, 20, "Add code for audio");
    new GLabel(this, leftPadding, 230, 300, 20, "Facial movements to bring into gesture:");
    cbxEyes     = new GCheckbox(this, leftPadding, 260, 90, fieldHeight, "Eyes");
    cbxEyeBrows = new GCheckbox(this, width/4, 260, 90, fieldHeight, "Eyebrows");
    cbxMouth    = new GCheckbox(this, width/2, 260, 90, fieldHeight, "Mouth");
    cbxNeck     = new GCheckbox(this, width/4*3, 260, 90, fieldHeight, "Neck");
    cbxEyes.setSelected(true); cbxEyeBrows.setSelected(true); cbxMouth.setSelected(true); cbxNeck.setSelected(true);
    btnGenerateGesture = new GButton(this, leftPadding, 310, 200, fieldHeight, "Generate Gesture");

    //last line
    lblAction = new GLabel(this, leftPadding, height-leftPadding*2, width-leftPadding*2, fieldHeight, "v"+version);
    lblAction.setOpaque(true);
  } 

  public void handleButtonEvents(GButton button, GEvent event) {
    //File selection requested
    if (button == btnLoadFile ) {
      selectInput("Select a csv file to process:", "fileSelected");
    }
    //Generation Button pressed
    if (button == btnGenerateGesture) {
      gestureName     = txfGestureName.getText();
      timePadding     = parseInt(txfTimePaddingMs.getText());
      articulationMod = parseFloat(txfArticulationMod.getText());
      speedMod        = parseFloat(txfSpeedMod.getText());
      // The sampling gap grows with speedMod, and the frame time divides it back out, so output frames
      // stay about the typed ms apart. Example: 50 ms at speedMod 2 samples rows 100 ms apart and
      // writes them 0.05 s apart. Casting to int drops any fraction.
      frameLength     = parseInt(parseInt(txfFrameMs.getText())*speedMod);
      if(filePath != ""){
        generateGesture();
      } else lblAction.setText("<<< You must select a .csv file before generating gesture >>>");
    }
  } 

  public void handleTextEvents(GEditableTextControl textcontrol, GEvent event) {
    if(event == GEvent.GETS_FOCUS){
      if      (textcontrol == txfGestureName)     lblAction.setText("The name you want the gesture to have.");
      else if (textcontrol == txfFrameMs)         lblAction.setText("Minimum amount of milliseconds between each frame. 50 = framerate of < 20");
      else if (textcontrol == txfTimePaddingMs)   lblAction.setText("Offset all frame times by this many milliseconds.");
      else if (textcontrol == txfArticulationMod) lblAction.setText("Higher value means bigger facial movements. Lower means opposite.");
      else if (textcontrol == txfSpeedMod)        lblAction.setText("Speed up or slow down gesture.");
      else if (textcontrol == txfGestureName)     lblAction.setText("The name you want the gesture to have.");
    }
  }

  public void handleToggleControlEvents(GToggleControl option, GEvent event) {
    if      (option == cbxAudio)      lblAction.setText("Add code for audio to the generated gesture. (Put audio in resources/audio)");
    else if (option == cbxEyes)       lblAction.setText("Deselect to ignore all eye movements when generating gesture.");
    else if (option == cbxEyeBrows)   lblAction.setText("Deselect to ignore all eyebrow movements when generating gesture.");
    else if (option == cbxMouth)      lblAction.setText("Deselect to ignore all mouth movements when generating gesture.");
    else if (option == cbxNeck)       lblAction.setText("Deselect to ignore all neck or head movements when generating gesture.");
  }

  public void draw() {
    background(200, 200, 255);
  }

  public void fileSelected(File selection) {
    //Get path + chosen file
    if (selection != null) {
      //Reformat filepath and display
      filePath = selection.getAbsolutePath();
      fileName = filePath;  //Prepare for path removal
      while(fileName.contains("/")) fileName = fileName.substring(fileName.indexOf("/")+1);
      while(fileName.contains("\\")) fileName = fileName.substring(fileName.indexOf("\\")+1);
      btnLoadFileTitle.setText(fileName);
      //Auto fill Gesture name based on chosen file
      if(fileName.contains(".")) fileName = fileName.substring(0, fileName.indexOf("."));
      txfGestureName.setText(fileName);
      println("User selected " + filePath);
    } else {
      println("Window was closed or the user hit cancel.");
    }
  }
  
  /************
  *************
  *************        GENERATION CODE 
  *************
  ************/
  
  public void generateGesture(){
    //Init prevValues
    for (int i=0; i<prevValues.length; i++){ prevValues[i][0] = -1000; prevValues[i][1] = -1000;}
    output = null;
    // NumberFormatException from the timecode parse is an IllegalArgumentException; a timecode
    // with fewer than four fields throws ArrayIndexOutOfBoundsException.
    try{
    //Get .csv File
    table = loadTable(filePath, "header");
    //Create .json File
    output = createWriter(gestureName + ".json");
  
    //Head of .json file
    output.println("{");
    output.println("  \"class\": \"furhatos.gestures.Gesture\",");
    output.println("  \"_comment\": \"frameLength = " + frameLength + "  timePadding = " + timePadding + " articulationMod = " + articulationMod + " speedMod = " + speedMod + "  file = " + fileName + "\",");
    output.println("  \"defaultPriority\": 0,");
    output.println("  \"name\": \"" + gestureName + "\",");
    output.println("  \"frames\": [");
  
    //Is there a Wave file?
    if(cbxAudio.isSelected()){
      output.println("    {");
      output.println("      \"time\": [");
      // The audio starts timePadding ms in, for example 500 gives 0.5 s, so it lines up with
      // the padded first face frame.
      output.println("        "+(timePadding/1000f));
      output.println("      ],");
      output.println("      \"audio\": \"classpath:audio/" + gestureName + ".wav\"");
      output.println("    },");
    }
  
    //Init timing variables
    TableRow firstRow = table.getRow(0);
    String firstTimeCodeString = firstRow.getString("Timecode");
    long baseTimeMs = timeStampLong(firstTimeCodeString);
    // Starting two frames back means the first row always passes the gap test: 0 - (-100) = 100 >
    // 50 for a 50 ms frame.
    long timeStart = -frameLength*2;
    long timeCodeMs;
    float frameVal = 0, val=0;
    // The extra last column holds the frame time in seconds. Only the first dataIterator rows are
    // filled.
    float[][] data = new float[table.getRowCount()][ARparams.length+1];
    int dataIterator = 0;
  
    /************************** STORE DATA IN 2D ARRAY WITH RESTRICTIONS  ***********************/
    for (int rowIterator = 0; rowIterator < table.getRowCount(); rowIterator++) { //cycle through each row
      TableRow row = table.getRow(rowIterator);
      timeCodeMs = timeStampLong(row.getString("Timecode"));
      // A row is kept only if it lies strictly more than frameLength ms after the last kept row.
      // With 50 ms, a row 50 ms later is skipped and one 51 ms later is kept.
      if (!(timeCodeMs - baseTimeMs - timeStart > frameLength)){
        continue;
      }
      timeStart   = timeCodeMs - baseTimeMs;
      // Seconds since the first row, divided by speedMod, then shifted by timePadding. Example: a
      // row 2000 ms in, speedMod 2 and padding 500 gives (1000 + 500) / 1000 = 1.5.
      frameVal    = (((timeCodeMs - baseTimeMs)/speedMod)+timePadding)/1000;//divide timecode by speedMod
      data[dataIterator][ARparams.length] = frameVal;
  
      //Store parameters
      for (int i = 0; i < ARparams.length; i++){
        val = row.getFloat(ARparams[i][1]);
  
        //NECK parameters:
        if (ARparams[i][0].contains("NECK")) {
          ///Convert radians to degrees
          val  = degrees(val);
          ///Round degree to 1 decimals and output
          val = round(val*10); val /= 10;
          ///Invert PITCH for furhat
          if(ARparams[i][0].contains("TILT")) val = -val;
        ///Normal parameters
        } else {
          //multiply articulationMod by param value,
          val*= articulationMod;  
          //Round decimals to 2 *before* storing
          val = round(val*100); val /= 100;
        }
  
        data[dataIterator][i] = val;
      }
      dataIterator++;
    }
  
    /**************************** OUTPUT .JSON FILE  **************************************/
    //Output frame by frame .json
    String printString = "";
    float dif;
    float nextVal = 0;
  
    //Cycle though all frames
    for (int rowIterator = 0; rowIterator < dataIterator-1; rowIterator++) {//Will always miss last frame
      printString = "";
      //Cycle through all parameters for each frame
      for (int i = 0; i < ARparams.length; i++){
        dif = paramMargin;
        String paramName = ARparams[i][0];
        if(paramName.contains("NECK")) dif = neckParamMargin;//Increase margin for NECK parameters
        
        val = data[rowIterator][i];
        nextVal = data[rowIterator+1][i];
  
        //Write parameter if different by dif and not eliminated by user
        if((val >= prevValues[i][0]-dif 
         && val <= prevValues[i][0]+dif 
         && nextVal >= prevValues[i][0]-dif 
         && nextVal <= prevValues[i][0]+dif)
         
         || ((!cbxEyes.isSelected()     && paramName.contains("EYE_LOOK")) 
         || (!cbxEyeBrows.isSelected()  && paramName.contains("BROW")) 
         || (!cbxMouth.isSelected()     && (paramName.contains("MOUTH") || paramName.contains("JAW") || paramName.contains("CHEEK"))) 
         || (!cbxNeck.isSelected()      && paramName.contains("NECK")) )
         || ( paramName.contains("EYE_WIDE_LEFT") && eyeWidthSame == true)
         ) continue;
        
        //Add parameters
        printString += "        \"" + ARparams[i][0] + "\": " + val + ",\n";
        // When eyeWidthSame is on, the right eye value is written under both names.
        if( (paramName.contains("EYE_WIDE_RIGHT") && eyeWidthSame == true)) printString += "        \"EYE_WIDE_LEFT\": " + val + ",\n";
        prevValues[i][0] = val;
        prevValues[i][1] = frameVal;              
      }
      if (printString != ""){
        output.println("    {");
        output.println("      \"time\": [");
        output.println("        " + data[rowIterator][ARparams.length]);
        output.println("      ],");
        output.println("      \"params\": {");
        // Removes the final ",\n" so the last parameter has no comma; println puts the newline
        // back.
        output.println(printString.substring(0, printString.length()-2));
        output.println("      }");
        output.println("    },");
      }
    }
  
    /***************** END OF ROBOT GESTURE *****************/
    output.println("    {");
    output.println("      \"time\": [");
    // The reset frame goes 500 ms plus one frame after the last kept row, scaled like the other
    // frames. Example: last kept row at 3000, frame 50, speedMod 1, padding 500 gives 4.05. It is
    // the only frame without a trailing comma, so it must stay last in the array.
    output.println("        " + ((((timeStart + 500 + frameLength)/speedMod)+timePadding)/1000));
    output.println("      ],");
    output.println("      \"params\": {");
    output.println("        \"reset\": true");
    output.println("      }");
    output.println("    }");
    output.println("  ]");
    output.println("}");
  
    // Done with the file
    lblAction.setText("<<< Generated " + gestureName + ".json >>>");
    output.flush();
    output.close();
    } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
      // Close and remove the partly written .json, if this run opened one
      if (output != null) { output.close(); saveFile(gestureName + ".json").delete(); }
      lblAction.setText("<<< .csv file badly formed. Update Live Link App and re-record >>>");
    }
  } // End of generateGesture


  //Turn String Timecode into a time in milliseconds
  public long timeStampLong(String stamp){
    String[] list = split(stamp, ':');
    // The fourth field counts frames at 60 per second. Example: "01:02:03:30" gives 3600000 +
    // 120000 + 3000 + 500 = 3723500 ms. A bad number field makes Long.parseLong throw
    // NumberFormatException, which the catch in generateGesture handles as an
    // IllegalArgumentException.
    float ms = (parseFloat(list[3])*1000)/60;
    return Long.parseLong(list[2])*1000 + Long.parseLong(list[1])*60000 + Long.parseLong(list[0])*3600000 + (long)ms;
  }
  
  //ARKit parameter list for decoding Table order. [0][1] = [json label][csv label]
  String[][] ARparams = {
    {"EYE_BLINK_LEFT"          ,"EyeBlinkLeft"},          //0
    {"EYE_BLINK_RIGHT"         ,"EyeBlinkRight"},         //1
    {"EYE_LOOK_IN_LEFT"        ,"EyeLookInLeft"},         //2
    {"EYE_LOOK_IN_RIGHT"       ,"EyeLookInRight"},        //3
    {"EYE_LOOK_DOWN_LEFT"      ,"EyeLookDownLeft"},       //4
    {"EYE_LOOK_DOWN_RIGHT"     ,"EyeLookDownRight"},      //5
    {"EYE_LOOK_OUT_LEFT"       ,"EyeLookOutLeft"},        //6
    {"EYE_LOOK_OUT_RIGHT"      ,"EyeLookOutRight"},       //7
    {"EYE_LOOK_UP_LEFT"        ,"EyeLookUpLeft"},         //8
    {"EYE_LOOK_UP_RIGHT"       ,"EyeLookUpRight"},        //9
    {"EYE_SQUINT_LEFT"         ,"EyeSquintLeft"},         //10
    {"EYE_SQUINT_RIGHT"        ,"EyeSquintRight"},        //11
    {"EYE_WIDE_LEFT"           ,"EyeWideLeft"},           //12
    {"EYE_WIDE_RIGHT"          ,"EyeWideRight"},          //13
    {"BROW_INNER_UP"           ,"BrowInnerUp"},           //14
    {"BROW_OUTER_UP_LEFT"      ,"BrowOuterUpLeft"},       //15
    {"BROW_OUTER_UP_RIGHT"     ,"BrowOuterUpRight"},      //16
    {"BROW_DOWN_LEFT"          ,"BrowDownLeft"},          //17
    {"BROW_DOWN_RIGHT"         ,"BrowDownRight"},         //18
    {"MOUTH_SMILE_LEFT"        ,"MouthSmileLeft"},        //19
    {"MOUTH_SMILE_RIGHT"       ,"MouthSmileRight"},       //20
    {"JAW_FORWARD"             ,"JawForward"},            //21
    {"JAW_LEFT"                ,"JawLeft"},               //22
    {"JAW_RIGHT"               ,"JawRight"},              //23
    {"JAW_OPEN"                ,"JawOpen"},               //24
    {"MOUTH_CLOSE"             ,"MouthClose"},            //25
    {"MOUTH_FUNNEL"            ,"MouthFunnel"},           //26
    {"MOUTH_PUCKER"            ,"MouthPucker"},           //27
    {"MOUTH_LEFT"              ,"MouthRight"},            //28 swapped side
    {"MOUTH_RIGHT"             ,"MouthLeft"},             //29 swapped side
    {"MOUTH_DIMPLE_LEFT"       ,"MouthDimpleLeft"},       //30
    {"MOUTH_DIMPLE_RIGHT"      ,"MouthDimpleRight"},      //31
    {"MOUTH_FROWN_LEFT"        ,"MouthFrownLeft"},        //32
    {"MOUTH_FROWN_RIGHT"       ,"MouthFrownRight"},       //33
    {"MOUTH_STRETCH_LEFT"      ,"MouthStretchLeft"},      //34
    {"MOUTH_STRETCH_RIGHT"     ,"MouthStretchRight"},     //35
    {"MOUTH_LOWER_DOWN_LEFT"   ,"MouthLowerDownLeft"},    //36
    {"MOUTH_LOWER_DOWN_RIGHT"  ,"MouthLowerDownRight"},   //37
    {"MOUTH_PRESS_LEFT"        ,"MouthPressLeft"},        //38
    {"MOUTH_PRESS_RIGHT"       ,"MouthPressRight"},       //39
    {"MOUTH_ROLL_UPPER"        ,"MouthRollUpper"},        //40
    {"MOUTH_ROLL_LOWER"        ,"MouthRollLower"},        //41
    {"MOUTH_SHRUG_UPPER"       ,"MouthShrugUpper"},       //42
    {"MOUTH_SHRUG_LOWER"       ,"MouthShrugLower"},       //43
    {"MOUTH_UPPER_UP_LEFT"     ,"MouthUpperUpLeft"},      //44
    {"MOUTH_UPPER_UP_RIGHT"    ,"MouthUpperUpRight"},     //45
    {"CHEEK_SQUINT_LEFT"       ,"CheekSquintLeft"},       //46
    {"CHEEK_SQUINT_RIGHT"      ,"CheekSquintRight"},      //47
    {"NECK_ROLL"               ,"HeadRoll"},              //48 radians
    {"NECK_PAN"                ,"HeadYaw"},               //49 radians
    {"NECK_TILT"               ,"HeadPitch"}              //50 radians
  };
  /**
   * This must stay below ARparams, because field initializers run in textual order and
   * ARparams.length would not exist yet.
   */
  float[][] prevValues = new float[ARparams.length][2];

   /*** Start of processing settings/main ****/
  public void settings(){
    size(540, 400);
  }
  
  public static void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "FurhatGestureCapture" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }

}//END
