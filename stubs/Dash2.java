// Stand-in for the DASH2 device (not here): run by stubs/dash2 behind a virtual serial port.
// It reads the commands that dash2global sends on stdin, answers on stdout, and prints each
// command and what it did on stderr. Layout and settings are kept in memory.
import java.util.Arrays;

public class Dash2 {
  static final int[] DEFAULT_SLOTS = {5, 13, 1, 2, 3, 4, 9};
  static int[] slots, levels;
  static int rpmMultiplier, firstRpm, lastRpm;

  static void defaults() {
    slots = DEFAULT_SLOTS.clone(); levels = new int[41]; rpmMultiplier = 1; firstRpm = 3000; lastRpm = 7000;
  }

  public static void main(String[] args) throws Exception {
    defaults();
    StringBuilder cmd = new StringBuilder();
    int c;
    while ((c = System.in.read()) != -1) {
      if (c != 'g' && c != '\n' && c != '\r') { cmd.append((char) c); continue; }
      String s = cmd.toString().trim();
      cmd.setLength(0);
      if (!s.isEmpty()) System.err.println("got \"" + s + (c == 'g' ? "g" : "") + "\": " + run(s.split(",")));
    }
  }

  static String run(String[] f) {
    try {
      String k = String.join(",", f);
      if (k.equals("s,1,2,5")) {
        int sum = 0;
        StringBuilder frame = new StringBuilder("p");
        for (int s : slots) { frame.append(",").append(s + 50); sum += s + 50; }
        System.out.print(frame + "," + sum + "\r\n");
        System.out.flush();
        return "sent layout " + Arrays.toString(slots);
      }
      if (k.equals("s,1,2,3")) return "saved layout " + Arrays.toString(slots) + " and settings";
      if (k.equals("s,1,2,4")) {
        defaults();
        return "restored default layout " + Arrays.toString(slots) + " and settings";
      }
      if (k.equals("s,1,2,9")) return "entering bootloader (there is none in this stand-in)";
      if (f[0].equals("p") && f.length == 3) {
        int slot = Integer.parseInt(f[1]);
        slots[slot - 1] = Integer.parseInt(f[2]);
        return "slot " + slot + " now holds parameter " + slots[slot - 1] + ", layout " + Arrays.toString(slots);
      }
      if (f[0].equals("l") && f.length == 3) {
        int n = Integer.parseInt(f[1]);
        levels[n] = Integer.parseInt(f[2]);
        return "warning level of parameter " + n + " is " + levels[n];
      }
      if (f[0].equals("r") && f.length == 4) {
        int m = Integer.parseInt(f[1]), first = Integer.parseInt(f[2]), last = Integer.parseInt(f[3]);
        if (m != 0) rpmMultiplier = m;
        if (first != 0) firstRpm = first;
        if (last != 0) lastRpm = last;
        return "RPM multiplier " + rpmMultiplier + ", first LED at " + firstRpm + ", last LED at " + lastRpm;
      }
    } catch (RuntimeException e) {}
    return "unknown command";
  }
}
