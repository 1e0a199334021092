/*
 * Runs the app as a MIDlet around one MenuGameCanvas, showing it and passing start and pause to
 * its notify hooks; a static instance lets quit end the app.
 */
package jdev;

import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet{
    static CatMID instance;

    private MenuGameCanvas canvas;

    public CatMID(){
        canvas = new MenuGameCanvas();
        instance = this;
    }

    @Override
    public void startApp() {
        if (canvas == null)
            canvas = new MenuGameCanvas();

        canvas.showScreen(canvas);
        canvas.showNotify();
    }

    @Override
    public void pauseApp() {
        canvas.hideNotify();
    }

    @Override
    public void destroyApp(boolean conditional){

    }


    /**
     * Needs a constructed CatMID, since instance is null before construction and after quit.
     */
    public static void quit(){
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
