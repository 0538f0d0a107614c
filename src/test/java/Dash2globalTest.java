/*
 * Tests the dash2global sketch end to end. socat makes a pty linked at PORT, and a daemon thread
 * plays the DASH2 on its other end: it records every byte the sketch writes into got and replies
 * with answer each time the layout request "s,1,2,5g" appears. Tests post mouse and key events
 * into one shared Sketch, then check the sent bytes with expect, which advances seen so each check
 * only matches text that comes after the last one. The sketch is made again only when it is null
 * or has finished, so the tests depend on the state left by earlier ones.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// The test plays the DASH2 on one end of a socat pty pair; the sketch runs under Xvfb and gets
// its input through postEvent, as Processing delivers it.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Dash2globalTest {
  static final String PORT = "/dev/ttyUSB9";
  static Process socat;
  /**
   * A StringBuffer because the reader thread appends to it while the test thread reads it.
   */
  static final StringBuffer got = new StringBuffer(); // all that the sketch sent
  static int seen; // how much of got the test has checked
  /**
   * Volatile because tests change it while the reader thread reads it to reply.
   */
  static volatile String answer; // the frame the test answers "s,1,2,5g" with
  @TempDir static Path dir;
  static Sketch s;

  static class Sketch extends dash2global {
    volatile boolean exitAsked;
    /**
     * Only records the request, so the test JVM keeps running after the sketch asks to exit.
     */
    public void exitActual() { exitAsked = true; }
  }

  /**
   * For example, frame(0, 5, 13, 1, 2, 3, 4, 9) gives "p,55,63,51,52,53,54,59,387"; a sumError of
   * 1 makes the sum 388, so the frame fails its checksum.
   */
  static String frame(int sumError, int... slots) {
    String f = "p";
    int sum = sumError;
    for (int slot : slots) { f += "," + (slot + 50); sum += slot + 50; }
    return f + "," + sum + "\r\n";
  }

  @BeforeAll
  static void dash() throws Exception {
    answer = frame(0, 5, 13, 1, 2, 3, 4, 9);
    // Raw mode without echo keeps what the sketch writes from coming back to it; "-" joins the pty
    // to socat's stdin and stdout.
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "-").start();
    Thread reader = new Thread(() -> {
      try {
        InputStream in = socat.getInputStream();
        int c, answered = 0;
        while ((c = in.read()) != -1) {
          got.append((char) c);
          // The search starts after the last request already answered, so each request gets
          // exactly one reply.
          if (got.indexOf("s,1,2,5g", answered) >= 0) {
            answered = got.length();
            socat.getOutputStream().write(answer.getBytes());
            socat.getOutputStream().flush();
          }
        }
      } catch (IOException e) {}
    });
    // A daemon thread, so a blocked read cannot keep the JVM alive.
    reader.setDaemon(true);
    reader.start();
    // socat creates the link to the pty asynchronously.
    await(() -> new File(PORT).exists());
  }

  @AfterAll
  static void stop() { socat.destroy(); }

  static void await(BooleanSupplier done) throws InterruptedException {
    // Polls for up to 400 × 50 ms, that is 20 seconds.
    for (int t = 0; t < 400 && !done.getAsBoolean(); t++) Thread.sleep(50);
    // The check is repeated so that a timeout fails the test.
    assertTrue(done.getAsBoolean());
  }

  static void sketch() throws Exception {
    if (s == null || s.finished) {
      s = new Sketch();
      PApplet.runSketch(new String[] {"--sketch-path=" + dir, "dash2global"}, s);
      // serialname is set once the sketch has chosen a port.
      await(() -> s.serialname != null);
    }
  }

  // waits until the sketch has sent text, after what was checked before
  static void expect(String text) throws InterruptedException {
    await(() -> got.indexOf(text, seen) >= 0);
    seen = got.indexOf(text, seen) + text.length();
  }

  static void nothingSent() throws InterruptedException {
    // The prompt has to close first; the 400 ms pause then gives the sketch time to send anything
    // it would, and any text not yet checked fails the test.
    await(() -> !s.textbox);
    Thread.sleep(400);
    assertEquals("", got.substring(seen));
  }

  static void mouse(int action, int button, int x, int y) {
    s.postEvent(new MouseEvent(null, 0, action, 0, x, y, button, 1));
  }

  static void click(int button, int x, int y) {
    mouse(MouseEvent.PRESS, button, x, y);
    mouse(MouseEvent.RELEASE, button, x, y);
  }

  static void type(String keys) {
    // Key and keyCode are both the character, so '\b' and '\n' arrive as backspace and enter.
    for (char k : keys.toCharArray()) s.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, k, k));
  }

  static void layout(int... slots) throws InterruptedException {
    await(() -> s.imapos);
    // con[1..7] has to equal the given slots in order.
    for (int h = 1; h < 8; h++) assertEquals(slots[h - 1], s.con[h]);
  }

  @Test @Order(1)
  void findsTheDashAndShowsItsLayout() throws Exception {
    answer = frame(1, 5, 13, 1, 2, 3, 4, 9);
    sketch();
    assertEquals(PORT, s.serialname);
    Thread.sleep(1000);
    // Even after a second, a frame whose sum is off by one has not been taken as a layout.
    assertFalse(s.imapos, "a frame with a wrong sum is ignored");
    assertEquals(0, s.con[1]);
    answer = frame(0, 5, 13, 1, 2, 3, 4, 9);
    layout(5, 13, 1, 2, 3, 4, 9);
  }

  @Test
  void dragPutsAParameterOnASlot() throws Exception {
    sketch();
    // Set before the drag so that the layout requested after "p,2,31g" holds 31.
    answer = frame(0, 5, 31, 1, 2, 3, 4, 9);
    mouse(MouseEvent.PRESS, PApplet.LEFT, 800, 44); // Throttle pos, par[31]
    mouse(MouseEvent.DRAG, PApplet.LEFT, 300, 165); // to the big centre slot
    mouse(MouseEvent.RELEASE, PApplet.LEFT, 300, 165);
    expect("p,2,31gs,1,2,5g");
    layout(5, 31, 1, 2, 3, 4, 9);
  }

  @Test
  void warningLevels() throws Exception {
    sketch();
    click(PApplet.RIGHT, 700, 44); // AFR, par[1]: one decimal place
    // Backspace turns this into 14.7, which is sent as 147, ten times the value.
    type("147\b.7\n");
    expect("l,1,147g");
    click(PApplet.RIGHT, 700, 84); // Coolant Temp, par[3]: whole numbers above 0
    // 85.9 is sent as 85, with the fraction dropped.
    type("85.9\n");
    expect("l,3,85g");
    click(PApplet.RIGHT, 700, 104); // Air Temp, par[4]: below 0
    type("-5\n");
    click(PApplet.RIGHT, 700, 64); // Boost, par[2]: empty value
    type("\n");
    click(PApplet.RIGHT, 700, 164); // Inj Duty Cycle, par[7]: no warning level
    type("5\n");
    // None of the last three entries may send anything.
    nothingSent();
  }

  @Test
  void saveAndCustomCommand() throws Exception {
    sketch();
    click(PApplet.LEFT, 70, 395);
    expect("s,1,2,3g");
    click(PApplet.LEFT, 200, 395);
    type("x,1g\n");
    expect("x,1g\n");
  }

  @Test
  void ledRangeAndRpmMultiplier() throws Exception {
    sketch();
    click(PApplet.LEFT, 120, 90);
    type("3000\n");
    expect("r,0,3000,0g");
    click(PApplet.LEFT, 480, 90);
    type("7000\n");
    expect("r,0,0,7000g");
    click(PApplet.LEFT, 330, 365); // where the RPM button is, while it is not shown
    nothingSent();
    click(PApplet.RIGHT, 700, 284); // RPM, par[13]: opens the prompt with the RPM button
    for (int n = 1; n <= 10; n++) click(PApplet.LEFT, 330, 365);
    // Ten presses step the multiplier through 1 to 9 and then wrap back to 1.
    expect("r,1,0,0gr,2,0,0gr,3,0,0gr,4,0,0gr,5,0,0gr,6,0,0gr,7,0,0gr,8,0,0gr,9,0,0gr,1,0,0g");
    type("\n");
  }

  @Test
  void restoreDefaults() throws Exception {
    sketch();
    answer = frame(0, 1, 2, 3, 4, 5, 6, 7);
    click(PApplet.LEFT, 330, 445);
    type("\n");
    // After the restore, the sketch asks for the layout again.
    expect("s,1,2,4gs,1,2,5g");
    layout(1, 2, 3, 4, 5, 6, 7);
  }

  @Test
  void firmwareUpgrade() throws Exception {
    Path args = dir.resolve("args");
    // The batch file writes its two arguments into args, which shows what the sketch called it
    // with.
    Files.writeString(dir.resolve("flash.bat"), "echo %1 %2 >" + args + "\r\n");
    sketch();
    click(PApplet.LEFT, 200, 445);
    type("\n");
    expect("s,1,2,9g");
    await(() -> s.exitAsked && args.toFile().length() > 0);
    // The port has to be closed by the time flashing starts.
    assertFalse(s.myPort.port.isOpened());
    assertEquals(PORT + " " + dir.resolve("firmware.hex"), Files.readString(args).trim());
  }

  @Test
  void exit() throws Exception {
    sketch();
    click(PApplet.LEFT, 70, 445);
    await(() -> s.exitAsked);
    assertFalse(s.myPort.port.isOpened());
  }
}
