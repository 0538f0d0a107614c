/*
 * A Processing sketch that finds a dash device on a serial port and gives a mouse-driven editor
 * for which parameter it shows in each of seven display slots. While no port is known, draw runs
 * findserial, which probes every port at three speeds until serialEvent sees a reply starting with
 * 'p' and sets conn. Once connected, draw re-requests slot assignments every 300 ms until a reply
 * passes its checksum, fills con and sets imapos. Dragging a parameter box onto a slot sends a 'p'
 * command; other clicks open a text prompt, and keyPressed picks the command to send on Enter from
 * textboxtarget. Frames and input handlers coordinate only through the shared fields below.
 */
import processing.core.PApplet;
import processing.serial.Serial;

public class dash2global extends PApplet {

Serial myPort;
int val; 
int i,k;
/**
 * input collects the keys typed into the open prompt; serialname holds the port that answered and
 * is printed at the top left.
 */
String input = "", serialname;
boolean space = false;
boolean dotted = false;
/**
 * Selects draw's mode: false runs the port search every frame, true draws the editor.
 */
boolean serialfound = false;
/**
 * While textbox is true, keys go to input; textboxtarget picks the action on Enter: 1 to 22 set a
 * warning level for that parameter, 100 sends a custom command, 101 and 102 set LED RPMs, 109
 * flashes firmware, 110 restores defaults.
 */
boolean textbox = false;
int textboxtarget = 0;
/**
 * Index into par of the box being dragged; 0 means nothing is being dragged.
 */
int chosenpar = 0;
/**
 * Cycled through 1 to 9 by the RPM button.
 */
int rpmcount = 0;
public void setup() 
{
  background(255);
  
  // Entries 0, 25 to 30 and 38 to 40 keep the defaults: invisible with name " ". They can still be
  // shown as a slot label when con points at them.
  par = new param[41];
  for (i=0; i<41; ++i) par[i] = new param();

  par[1].x = 650; par[1].y = 35; par[1].name = "AFR"; par[1].visible = true;
  par[2].x = 650; par[2].y = 55; par[2].name = "Boost"; par[2].visible = true;
  par[3].x = 650; par[3].y = 75; par[3].name = "Coolant Temp"; par[3].visible = true;
  par[4].x = 650; par[4].y = 95; par[4].name = "Air Temp"; par[4].visible = true;
  par[5].x = 650; par[5].y = 115; par[5].name = "RPM"; par[5].visible = true;
  par[6].x = 650; par[6].y = 135; par[6].name = "Battery Voltage"; par[6].visible = true;
  par[7].x = 650; par[7].y = 155; par[7].name = "Inj Duty Cycle"; par[7].visible = true;
  par[8].x = 650; par[8].y = 175; par[8].name = "Ignition Advance"; par[8].visible = true;  
  par[9].x = 650; par[9].y = 215; par[9].name = "AFR"; par[9].visible = true;
  // Invisible, so it is neither drawn nor clickable.
  par[10].x = 750; par[10].y = 215; par[10].name = "Boost"; par[10].visible = false;
  par[11].x = 650; par[11].y = 235; par[11].name = "Coolant Temp"; par[11].visible = true;
  par[12].x = 650; par[12].y = 255; par[12].name = "Air Temp"; par[12].visible = true;
  par[13].x = 650; par[13].y = 275; par[13].name = "RPM"; par[13].visible = true;
  par[14].x = 650; par[14].y = 295; par[14].name = "Battery Voltage"; par[14].visible = true;
  par[15].x = 650; par[15].y = 315; par[15].name = "OIL Temp"; par[15].visible = true;
  par[16].x = 650; par[16].y = 335; par[16].name = "OIL Pressure"; par[16].visible = true;
  par[17].x = 650; par[17].y = 355; par[17].name = "FUEL Pressure"; par[17].visible = true;
  par[18].x = 650; par[18].y = 375; par[18].name = "EGT1"; par[18].visible = true;
  par[19].x = 650; par[19].y = 395; par[19].name = "EGT2"; par[19].visible = true;
  par[20].x = 650; par[20].y = 415; par[20].name = "Device Temp"; par[20].visible = true;
  par[21].x = 650; par[21].y = 435; par[21].name = "Duty Cycle"; par[21].visible = true;
  par[22].x = 650; par[22].y = 455; par[22].name = "Time Low"; par[22].visible = true;
  
  par[31].x = 750; par[31].y = 35; par[31].name = "Throttle pos"; par[31].visible = true;
  par[32].x = 750; par[32].y = 55; par[32].name = "OIL press"; par[32].visible = true;
  par[33].x = 750; par[33].y = 75; par[33].name = "FUEL press"; par[33].visible = true;
  par[34].x = 750; par[34].y = 95; par[34].name = "OIL Temp"; par[34].visible = true;
  par[35].x = 750; par[35].y = 115; par[35].name = "Speed - kph"; par[35].visible = true;
  par[36].x = 750; par[36].y = 135; par[36].name = "Gear"; par[36].visible = true;
  par[37].x = 750; par[37].y = 155; par[37].name = "Inj - ms"; par[37].visible = true;
  par[23].x = 750; par[23].y = 215; par[23].name = "N/A"; par[23].visible = true;
  par[24].x = 750; par[24].y = 235; par[24].name = "N/A"; par[24].visible = true;
}
/**
 * Screen box and label for one parameter; the 100 by 18 default size is both the hit area for
 * clicks and the size of the red drag box.
 */
public class param
{
  public int num=0;
  public int x=0;
  public int y=0;
  public int w=100;
  public int h=18;
  public String name =" ";
  public boolean visible = false;
};
param[] par;

/**
 * Slots 1 to 7 hold the par index shown in each dash slot, as read by serialEvent.
 */
int[] con = new int[9];
/**
 * Set by serialEvent on the first 'p' reply, before its checksum is checked; findserial polls it
 * to know a port answered.
 */
boolean conn = false;
/**
 * True once a checksummed slot reply arrived. Cleared after a drop or a restore so draw asks for
 * the positions again.
 */
boolean imapos = false;
boolean tryingnewserial = false;
/**
 * millis() time of the last position request, used for the 300 ms spacing.
 */
long lastreq;

public void draw() 
{
  if (serialfound && imapos==false && millis() > lastreq + 300) // keep requesting positions every 300ms until they are received
  {
    try {myPort.write("s,1,2,5g"); println("s,1,2,5g"); } catch (Exception e) {}
    lastreq = millis();
  }
  
  if (serialfound)
  {
    // The whole frame is cleared and redrawn every time.
    background(255);
    fill(255); 
    if (textbox && textboxtarget==13) rect(280, 350, 100, 30); // button to show rpm changer
    rect(20,430,100,30); // left side buttons
   
    rect(20,380,100,30);
    rect(150,430,100,30);
    rect(280,430,100,30); // restore default
    rect(150,380,100,30); // custom cmd

    rect(650, 35, 100, 160); // big parallel boxes
    rect(750, 35, 100, 160); // big parallel boxes
    
    rect(650, 218, 100, 255); // big parallel boxes
    rect(750, 218, 100, 255); // big parallel boxes    
    
    rect(100,70,400,260); // dash pic
    // 10 big leds
    ellipse(120,90,15,15);
    ellipse(160,90,15,15);
    ellipse(200,90,15,15);
    ellipse(240,90,15,15);
    ellipse(280,90,15,15);
    ellipse(320,90,15,15);
    ellipse(360,90,15,15);
    ellipse(400,90,15,15);
    ellipse(440,90,15,15);
    ellipse(480,90,15,15);
    
    rect(110,150,60,45); // top
    rect(215,130,170,70);
    rect(430,150,60,45);
    
    rect(110,220,100,45); // middle
    rect(390,220,100,45);
    
    rect(110,280,130,45); // bottom
    rect(360,280,130,45); 
    
    // While dragging, the slot under the mouse is refilled in red as a drop target.
    if (chosenpar>0)
    {
      fill(250,0,0);
      if (overRect(110,150,60,45)) rect(110,150,60,45); // top
      if (overRect(215,130,170,70)) rect(215,130,170,70);
      if (overRect(430,150,60,45)) rect(430,150,60,45);
        
      if (overRect(110,220,100,45)) rect(110,220,100,45); // middle
      if (overRect(390,220,100,45)) rect(390,220,100,45);
        
      if (overRect(110,280,130,45)) rect(110,280,130,45); // bottom
      if (overRect(360,280,130,45)) rect(360,280,130,45);
      
      //small red param boxes
      for (i = 1; i < 40; ++i) 
      if (par[i].visible) rect(par[chosenpar].x, par[chosenpar].y, par[chosenpar].w, par[chosenpar].h);        
    } 
    
    // Near-black fill for all text below.
    fill(2); 
    textAlign(CENTER);
    if (textbox && textboxtarget==13) text("RPM x2 4 6",330,370);
    text("EXIT",70,450);
    text("SAVE",70,400);  
    text("FW upgrade",200,450);
    text("Restore def",330,450);  
    text("Custom CMD",200,400);
    text("Right-click on a parameter to set warning level",530,460);
    text("DRAG A PARAMETER FROM THE RIGHT TO THE CHOSEN POSITION",300,20);
    text("DATA FROM ECU",750,30);
    text(serialname,50,20);
    text("v 1.0",50,40);
    text("DATA FROM DASH",750,212);    
    
    // parameter names
    for (i = 1; i < 40; ++i) 
      if (par[i].visible) text(par[i].name, par[i].x + 50, par[i].y + 15);
    
    // Slot labels appear only after positions are received; each con value is used as an index
    // into par, so it has to be between 0 and 40.
    if (imapos)
    {
      text(par[con[1]].name,140,180);
      text(par[con[2]].name,300,180);
      text(par[con[3]].name,460,180);
      text(par[con[4]].name,160,250);
      text(par[con[5]].name,440,250);
      text(par[con[6]].name,180,310); 
      text(par[con[7]].name,430,310);
    }
    textAlign(LEFT); 
    // Any target without its own wording, which means 1 to 22, falls through to the warning
    // prompt.
    if (textbox)
    {
      if (textboxtarget==100)text("ENTER CUSTOM COMMAND:  "+input, 260, 400);
      else if (textboxtarget==101) text("ENTER RPM for 1st LED:  "+input, 260, 400);
       else if (textboxtarget==102) text("ENTER RPM for last LED:  "+input, 260, 400);
       else if (textboxtarget==110) text("Press ENTER to RESTORE DEFAULTS or ESC to cancel "+input, 260,400);
       else if (textboxtarget==109) text("Press ENTER to REFLASH with firmware.hex or ESC to cancel "+input, 260,400);
       else text("SET WARNING LEVEL:  "+input, 260,400);
    }
    // Holds each frame for about 20 ms.
    delay(20);  
  }
  else
    findserial();
}
/**
 * Every key is appended before it is examined, so on Enter the Enter character itself is still at
 * the end of input when the command is built.
 */
public void keyPressed() 
{
  if (textbox) 
  {
    input = input + key;
    
    if(key == BACKSPACE && input.length() > 0) 
    {
      // drop the appended backspace and the character before it
      input = input.substring(0, max(0, input.length()-2));
    } 
    else if (key == ENTER || key == RETURN) 
    {
      
      // Each case group is a set of parameter indices whose warning value is sent as
      // "l,index,valueg".
      switch (textboxtarget)
      {
        case 1:
        case 2:
        case 6:
        case 9:
        case 14:
        case 16:
        case 17:
        case 22:
          // These levels are sent in tenths: typing 14.7 sends 147. Text that does not parse gives
          // NaN, which casts to 0, so nothing is sent; negative values do go out.
          val = PApplet.parseInt(PApplet.parseFloat(input)*10);
          if (val!=0)
          {
            println ("l," + textboxtarget + "," + str(val)+"g");
            myPort.write ("l,"+textboxtarget+","+str(val)+"g");
          }
        break;
          
        case 3:
        case 4:
        case 5:
        case 11:
        case 12:
        case 15:
        case 18:
        case 19:
        case 20:
        case 21:
          // These levels are sent in whole units, and only when above zero, so 0 or bad text sends
          // nothing.
          val = PApplet.parseInt(PApplet.parseFloat(input));
          if (val>0)
          {
            println ("l,"+textboxtarget+","+str(val)+"g");
            myPort.write ("l,"+textboxtarget+","+str(val)+"g");
          }  
        break;
        
        case 100:
          println(input);
          // Sent exactly as typed, with no "g" added.
          myPort.write(input); 
        break;
        
        case 101:
          val = PApplet.parseInt(PApplet.parseFloat(input));
          if (val>0)
          {
            // The first LED's RPM goes in the second field and the last LED's in the third, while
            // the RPM button uses the first field.
            println ("r,0,"+str(val)+",0g");
            myPort.write ("r,0,"+str(val)+",0g");
          }  
        break;
        
        case 102:
          val = PApplet.parseInt(PApplet.parseFloat(input));
          if (val>0)
          {
            println ("r,0,0,"+str(val)+"g");
            myPort.write ("r,0,0,"+str(val)+"g");
          }  
        break;
        
        case 109:
          // Windows "cmd /c start /w" runs flash.bat with the port name and the hex file path, and
          // waits for it to finish.
          String[] params = {"cmd","/c","start","/w",sketchPath("flash.bat"), serialname, sketchPath("firmware.hex")};
          println(params); 
          // The device is told to get ready for the flash, then the port is closed after short
          // pauses so the batch file can open it. The sketch exits once flashing ends.
          myPort.write("s,1,2,9g");
          delay(100);
          myPort.stop();
          delay(300);
          exec(params);
          exit();
        break;
        
        case 110:
          // Restore defaults, then clear imapos so draw fetches the new slot layout.
          myPort.write("s,1,2,4g");
          imapos = false;
        break;
      }

      // After any Enter, including a target with no case, the prompt closes and its text is
      // dropped.
      input = "";
      textbox = false;
      dotted = false;
    }
  }
}
/**
 * Compares the mouse's straight-line distance from the centre with half the diameter. Integer
 * division turns 15 into a radius of 7.
 */
public boolean overCircle(int x, int y, int diameter) 
{
  float disX = x - mouseX;
  float disY = y - mouseY;
  if(sqrt(sq(disX) + sq(disY)) < diameter/2 ) 
  {
    return true;
  } else 
  {
    return false;
  }
}

/**
 * Edges count as inside: a box at x 20 with width 100 matches mouseX from 20 to 120. The width and
 * height parameters hide the sketch's own fields of the same names.
 */
public boolean overRect(int x, int y, int width, int height)
{
  if (mouseX >= x && mouseX <= x+width &&
      mouseY >= y && mouseY <= y+height) 
  {
    return true;
  } 
  else 
  {
    return false;
  }
}
/**
 * The checks are separate ifs, not else-ifs, so one click can trigger more than one action. When
 * boxes overlap, the last matching parameter becomes chosenpar.
 */
public void mousePressed()
{
  if (mouseButton == LEFT)
  {
    
    if (overRect(280, 430, 100, 30))
    {
      textbox = true;
      textboxtarget = 110;
    }
    
    // SAVE button.
    if (overRect(20, 380, 100, 30)) myPort.write ("s,1,2,3g");
    
    if (overRect(150, 380, 100, 30))
    {
      textbox = true;
      textboxtarget = 100;
    }
    
    // EXIT closes the port before quitting.
    if (overRect(20,430, 100, 30))
    {
      myPort.stop();
      exit();
    }
    
    // The button is only drawn and active while the warning prompt for parameter 13 is open.
    if (textbox && textboxtarget==13 && overRect(280, 350, 100, 30))
    {
      // The RPM button, shown only while the RPM warning prompt is open, cycles rpmcount through
      // 1 to 9 and wraps back to 1.
      rpmcount++;
      if (rpmcount > 9) rpmcount = 1;
      println ("r,"+str(rpmcount)+",0,0g");
      myPort.write ("r,"+str(rpmcount)+",0,0g");
    }
    
    if (overCircle(120,90,15))
    {
      textbox = true; textboxtarget = 101;
    }
    if (overCircle(480,90,15))
    {
      textbox = true; textboxtarget = 102;
    }
    if (overRect(150, 430, 100, 30))
    {
      textbox = true;
      textboxtarget = 109;
    }      
    // A left click on any visible box from 1 to 39 starts a drag.
    for (i = 1; i < 40; ++i) 
    if (par[i].visible && overRect(par[i].x, par[i].y, par[i].w, par[i].h)) chosenpar = i;
  }
  if (mouseButton == RIGHT)
  {
     // Only indices 1 to 22 can get a warning level; a right click on 23, 24 or 31 to 37 does
     // nothing.
     for (i = 1; i < 23; ++i) 
     if (par[i].visible && overRect(par[i].x, par[i].y, par[i].w, par[i].h))
     {
       textbox = true;
       textboxtarget = i;
     }
  }
}

/**
 * Dropping sends "p,slot,indexg", with slots numbered 1 to 7 from top left to bottom right;
 * dropping RPM (5) on the large top box sends "p,2,5g". A release outside every slot leaves
 * chosenpar set, so the highlight stays until a later release lands on a slot.
 */
public void mouseReleased()
{
  if (chosenpar>0)
  {
    if (overRect(110,150,60,45))
    {
      println ("p,1,"+chosenpar+"g");
      myPort.write ("p,1,"+chosenpar+"g");
      chosenpar = 0;
      imapos = false;
    }
    
    if (overRect(215,130,170,70))
    {
      println ("p,2,"+chosenpar+"g");
      myPort.write ("p,2,"+chosenpar+"g");
      chosenpar = 0;
      imapos = false;
    }
  
    if (overRect(430,150,60,45))
    {
      println ("p,3,"+chosenpar+"g");
      myPort.write ("p,3,"+chosenpar+"g");
      chosenpar = 0;
      imapos = false;
    }
    
    if (overRect(110,220,100,45))
    {
      println ("p,4,"+chosenpar+"g");
      myPort.write ("p,4,"+chosenpar+"g");
      chosenpar = 0;
      imapos = false;
    }
    
    if (overRect(390,220,100,45))
    {
      println ("p,5,"+chosenpar+"g");
      myPort.write ("p,5,"+chosenpar+"g");
      chosenpar = 0;
      imapos = false;
    }
        
    if (overRect(110,280,130,45))
    {
      println ("p,6,"+chosenpar+"g");
      myPort.write ("p,6,"+chosenpar+"g");
      chosenpar = 0;
      imapos = false;
    }
    
    if (overRect(360,280,130,45))
    {
      println ("p,7,"+chosenpar+"g");
      myPort.write ("p,7,"+chosenpar+"g");
      chosenpar = 0;
      imapos = false;
    }
  }
}
/**
 * Nothing is read until more than 27 bytes are buffered. Any parse error or short reply is caught
 * and ignored.
 */
public void serialEvent(Serial myPort) 
{
try
  {
  if (myPort.available() > 27)
  {
    // A first byte other than 'p' is dropped, and the rest stays buffered for the next call.
    int c = myPort.read();
    if (c == 112) 
    {
      // The 'p' has already been consumed, so this text starts with a comma and fields[0] is empty.
      // That is why fields are read from index 1.
      String  myString = myPort.readString(); 
      if (myString!=null)
      {
        myString = trim(myString);
        conn = true;
        String[] fields;
        int[] temp = new int[11];
        // Checksum rule: fields 1 to 7 must add up to field 8. For ",5,1,3,4,6,7,55,81",
        // 5+1+3+4+6+7+55 = 81 passes, and 55 is stored as 5 after the next step.
        int sum;
        fields=split(myString,',');    
        for (byte h=1; h<9; ++h)
          temp[h]= Integer.parseInt(fields[h]);
        
        sum=0;
        for (byte h=1; h<8; ++h)
          sum+=temp[h];
        if (sum==temp[8])
        {
          for (byte h=1; h<8; ++h)
            {
              // Values above 50 have 50 taken off before they are stored as par indices.
              if (temp[h]>50) temp[h] = temp[h] - 50;
              con[h]=temp[h];
            }
            imapos = true;
          }
        
        }
      }
    }
  }
catch (Exception e){}
}


/**
 * Tries each port at 19200, 57600 and 115200 baud. At each speed it sends the position request,
 * then resends it every 500 ms until a 1300 ms deadline, checking conn, which serialEvent sets.
 * That means about 1.5 s per speed. On success the port stays open and its name is kept; otherwise
 * it is closed before the next try. draw calls this every frame until a port is found.
 */
public void findserial()
{
  int i = 0;
  long deadline;
  // serial
  for (i=0; i < Serial.list().length && !serialfound; i++)
  {
    delay(10);
    myPort = new Serial(this, Serial.list()[i], 19200);
    delay(10);
    myPort.write ("s,1,2,5g");
    print(Serial.list()[i]);
    println(" 19200");
    deadline = millis() + 1300; //wait a bit for the echo
    while (millis() < deadline)
    {
      background(255);
      delay(500);
      myPort.write ("s,1,2,5g");
      println ("s,1,2,5g");
      if (conn) 
      {
        serialfound = true;
        serialname = Serial.list()[i];
        break;
      }
    }
    if (serialfound) break;

    myPort.stop();

    delay(10);
    myPort = new Serial(this, Serial.list()[i], 57600);
    delay(10);
    myPort.write ("s,1,2,5g");
    print(Serial.list()[i]);
    println(" 57600");
    deadline = millis() + 1300; //wait a bit for the echo
    while (millis() < deadline)
    {
      background(255);
      delay(500);
      myPort.write ("s,1,2,5g");
      println ("s,1,2,5g");
      if (conn) 
      {
        serialfound = true;
        serialname = Serial.list()[i];
        break;
      }
    }
    if (serialfound) break;

    myPort.stop();

    delay(10);
    myPort = new Serial(this, Serial.list()[i], 115200);
    delay(10);
    myPort.write ("s,1,2,5g");
    print(Serial.list()[i]);
    println(" 115200");
    deadline = millis() + 1300; //wait a bit for the echo
    while (millis() < deadline)
    {
      background(255);
      delay(500);
      myPort.write ("s,1,2,5g");
      println ("s,1,2,5g");
      if (conn) 
      {
        serialfound = true;
        serialname = Serial.list()[i];
        break;
      }
    }
    if (serialfound) break;
    myPort.stop();
  }
  // An empty port list leaves i at 0.
  if (i > 0)
  {
    if (serialfound==false)
    {
      background(255);
      fill(2);    
      text("Searching for DASH2 on all COM ports...",350,200);
    }
  }
  else
  {
    background(255);
    fill(2);
    text("NO COM PORT FOUND",350, 200);
  }
}

public void settings()
{
  // Fixes the window at the size the hard-coded layout coordinates assume.
  size(870, 480);
}

public static void main(String[] passedArgs)
{
  // Launches the sketch by class name, adding any command-line arguments after it.
  String[] appletArgs = {"dash2global"};
  if (passedArgs != null) PApplet.main(concat(appletArgs, passedArgs));
  else PApplet.main(appletArgs);
}
}
