/*
 * Runs a background thread that repaints a canvas, then waits out the rest of a fixed period, so
 * frames come at most once per interval milliseconds. start creates a new thread, and stop clears
 * the field the loop compares against, which ends the thread after its current wait.
 */
package quest.nav;

import javax.microedition.lcdui.Canvas;

import quest.GameState;

public class Repainter implements Runnable {
    private final Canvas canvas;
    private volatile Thread thread = null;
    /**
     * interval is static, so every constructor or setInterval call changes the period of all
     * Repainter instances.
     */
    public static int interval = 0;

    public Repainter(Canvas canvas, int interval) {
        this.interval = interval;
        this.canvas = canvas;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public synchronized void start() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public synchronized void stop() {
        this.thread = null;
    }

    public void run() {
        Thread currentThread = Thread.currentThread();

        try {
            while (currentThread == this.thread) {
                long startTime = System.currentTimeMillis();
                repaintCanvas(this.canvas);
                long elapsed = System.currentTimeMillis() - startTime;

                if (elapsed < this.interval) {
                    synchronized (this) {
                        wait(this.interval - elapsed);
                    }
                }
            }
        } catch (InterruptedException e) { }
    }

    public static void repaintCanvas(Canvas canvas) {
        if (GameState.inGame) {
            canvas.repaint(0, 40, GameState.screenWidth, GameState.screenHeight);
        } else {
            canvas.repaint(0, 0, GameState.screenWidth, GameState.screenHeight + 40);
        }
        canvas.serviceRepaints();
    }

}
