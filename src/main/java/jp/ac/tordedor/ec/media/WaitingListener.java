/*
 * Blocks a caller until a JMF Player reaches a requested state. waitForEvent starts a helper
 * thread that waits on its own monitor and joins it. controllerUpdate records the player's latest
 * state and wakes that thread once the state reaches the target.
 */
package jp.ac.tordedor.ec.media;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Player;

/**
 * <p>
 * JMFのイベントを待つためのリスナー
 * </p>
 * <p>
 * 指定した状態になるのをwaitForEvent()で待つ
 * </p>
 */
class WaitingListener implements ControllerListener {
    Thread th;

    int state;

    int previous;

    public void waitForEvent(int state) {
        this.state = state;

        th = new Thread() {
            
            @Override
            public void run() {
                try {
                    synchronized (this) {
                        // Skips waiting when the last state seen by controllerUpdate already
                        // reaches the target, so a target reached before the call does not block.
                        if (previous < state) {
                            wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // normal
                }
            }
        };

        th.start();
        try {
            th.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    @SuppressWarnings("deprecation")
    public void controllerUpdate(ControllerEvent evt) {
        Player p = (Player) evt.getSourceController();

        previous = p.getState();

        if (th == null) {
            return;
        }

        if (p.getState() >= state) {
            // Locks the helper thread object itself, which is the same monitor that run() waits
            // on.
            synchronized (th) {
                th.notifyAll();
            }
        }
    }
}
