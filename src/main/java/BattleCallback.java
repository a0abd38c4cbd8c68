/*
 * Contract for a screen that paints itself and handles keys, pointer taps and queued messages.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface BattleCallback
{

    void paint(Graphics graphics);

    int handleAction(int action);

    int[] handlePointer(int pointer[]);

    byte processMessages(Vector messages);

}
