import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: sets up the match and the game canvas once, runs its tick thread, and pauses and
 * resumes the game with the host.
 */
public class Main extends MIDlet
{
    private Engine engine;

    protected void startApp()
    {
        // The engine and its tick thread are built only once; startApp runs again on every resume,
        // so later calls only unpause.
        if(engine == null)
        {
            Engine.startMatch();
            engine = new Engine();
            new Thread(engine).start();
        }
        // State 2 is the pause that pauseApp sets, and any other state is left as it is.
        if(Engine.gameState == 2)
            Engine.gameState = 1;
        Display.getDisplay(this).setCurrent(engine);
    }

    protected void pauseApp()
    {
        if(Engine.gameState == 1)
            Engine.gameState = 2;
    }

    protected void destroyApp(boolean unconditional)
    {
        if(engine != null)
            engine.running = false;
    }
}
