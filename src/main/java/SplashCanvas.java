/*
 * Shows a centred logo on a white screen with a progress bar, while run, on its own thread, builds
 * the GameScreen and switches it to state 11. advance adds 10 to progress, up to 100, and repaints
 * at once, so ten calls fill the grey bar inside its 102-pixel white track.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {

    public MainMidlet midlet;
    public Image logo;

    public Thread thread;
    public int progress=0;

	public SplashCanvas(MainMidlet midlet){
	    this.midlet=midlet;
        if(logo==null){
            logo=GameScreen.loadImage("/CompanyLogo.i");
        }
        setFullScreenMode(true);
	}
    public final void paint(Graphics g) {

		g.setColor(255,255,255);
		g.fillRect(0,0,getWidth(),getHeight());

        g.drawImage(logo,getWidth()/2,getHeight()/2+logo.getHeight()/2,Graphics.HCENTER | Graphics.BOTTOM);

		g.setColor(0,0,0);
		g.fillRect(36,getHeight()-15,104,9);
		g.setColor(255,255,255);
		g.fillRect(37,getHeight()-14,102,7);
		g.setColor(155,155,155);
		g.fillRect(38,getHeight()-13,progress,5);
	}

	public final void run() {
        midlet.game=new GameScreen(midlet);
        midlet.game.switchState(11);
        System.gc();
    }
    public final void advance(){
        if(progress<100){
            progress+=10;
        }
        repaint();
        serviceRepaints();
    }
}
