import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet implements CommandListener {
    public Display display = Display.getDisplay(this);
    public SplashCanvas loadingScreen = new SplashCanvas(this);
    public GameScreen game;

    public TextField phoneField;
    public TextField passwordField;
    public Form form;

    public Command loginCommand = new Command("Login",Command.OK,1);
    public Command cancelCommand = new Command("Cancel",Command.BACK,1);

    public final void startApp() throws MIDletStateChangeException {
		// The splash thread builds the game screen, so game stays null until that thread has run.
		// A resume after a pause keeps the screen that was showing, so the splash runs only once.
		if (loadingScreen != null && loadingScreen.thread == null) {
			loadingScreen.thread = new Thread(loadingScreen);
			loadingScreen.thread.start();
			display.setCurrent(loadingScreen);
		}
    }

	public final void pauseApp() { }

	/**
	 * game may still be null here. The catch covers that and any failure to cancel the timer, so
	 * shutdown always reaches the collection call.
	 */
	public final void destroyApp(boolean unconditional) {
		try{
			game.timer.cancel();
		}
		catch(Exception ex){}
		System.gc(); //Garbage Collection
	}

	public final void commandAction(Command c, Displayable s) {
		if (c==cancelCommand){
			display.setCurrent(game);
			return;
		}
		if (c==loginCommand){
            game.saveStore.phone=phoneField.getString();
            // The password is taken only in upload mode 2; in other modes it keeps its previous value.
            if(game.uploadMode==2)
            game.saveStore.password=passwordField.getString();
            game.enterState(51);
            game.uploadState=2;
            // A new thread is made on each login because a Java thread cannot be started twice.
            game.uploadThread = null;
            game.uploadThread = new Thread(game);
            game.uploadThread.start();
            display.setCurrent(game);
		}
	}
}
