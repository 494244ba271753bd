/*
 * Runs the app's lifecycle: the constructor records the instance and builds the canvas. On first
 * start a launch-based trial check may stop startup; otherwise the canvas is resumed. Pause pauses
 * the canvas, and destroy releases the display first.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet{
    /**
     * Static, so the trial check runs only on the first startApp, not on each resume after a
     * pause.
     */
    private static boolean isMasTrialStarted = false;
    static GameMidlet instance;
    GameCanvas canvas;
    
    
    protected void startApp() throws MIDletStateChangeException {
        if (!isMasTrialStarted){
            if (TrialOnLaunches.expirationOnLaunches(this)) {
                // Leaves without calling startGame, so the canvas is not resumed.
                return;
            }            
            isMasTrialStarted = true;

            TrialOnLaunches.setIsCheckedExpiration();
        }
        startGame();
    }
    
    public void destroyApp(boolean unconditional) {
         GameCanvas.releaseDisplay();
         notifyDestroyed();
    }
    
    
    public void pauseApp(){
         canvas.pauseGame();
    }
    
    public void startGame(){
         canvas.resumeGame();
    }
    
    
    public GameMidlet(){
        instance=this;
        canvas = new GameCanvas();  
    }
    
    
}
