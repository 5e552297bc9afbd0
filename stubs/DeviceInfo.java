/*
 * Stand-in for the outside service the game calls on its first run (init, a prompt, its own
 * painting and keys). It reports itself available, shows the prompt it is given, and is done
 * when the game hands it code 25 (fire or left soft key) or 26 (right soft key).
 */
import javax.microedition.lcdui.Graphics;

public class DeviceInfo {
    private static String prompt = "";

    public static void init(Object receiver, Object context) {
    }

    public static boolean isAvailable() {
        return true;
    }

    public static void showPrompt(String text) {
        prompt = text;
    }

    public static void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, g.getClipWidth() + g.getClipX(), g.getClipHeight() + g.getClipY());
        g.setColor(0);
        g.drawString(prompt, 2, 2, Graphics.TOP | Graphics.LEFT);
    }

    public static boolean handleKey(byte code) {
        return code == 25 || code == 26;
    }
}
