/*
 * Plays short sounds through MIDP Players on a low-priority polling thread. The constructor loads
 * one Player per resource and starts the thread. play only records the player and loop count under
 * the object's lock. run, also holding the lock, starts the queued player on each 10 ms poll once
 * the current one is no longer STARTED. A new request therefore waits for a running sound to end,
 * replaces any earlier queued request, and is dropped by stop.
 */
package base.engine;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {
    private Thread thread;
    private boolean pending = false;
    public Player[] players;
    private Player current;
    private Player queued;
    private int loopCount = 1;
    private boolean running;
    /**
     * Global switch checked by play; while it is false, every request is ignored.
     */
    public static boolean enabled = false;

    public SoundPlayer(String[] files) {
        this.players = new Player[files.length];
        for (int i = 0; i < files.length; i++) {
            this.players[i] = loadPlayer(files[i]);
        }
        this.running = true;
        this.thread = new Thread(this);
        this.thread.setPriority(Thread.MIN_PRIORITY);
        this.thread.start();
    }

    public void run() {
        while (this.running) {
            synchronized (this) {
                if (this.pending) {
                    boolean started = startPlayer(this.queued);
                    if (started) {
                        this.pending = false;
                        this.queued = null;
                    }
                }
            }
            Thread.yield();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    public Player loadPlayer(String resource) {
        String[] mimeTypes = new String[]{"audio/midi", "audio/amr", "audio/x-wav", "audio/mmf"};
        String[] exts = new String[]{".mid", ".amr", ".wav", ".mmf"};
        Player player = null;
        // Formats are tried in the order MIDI, AMR, WAV, MMF; the loop ends at the first one
        // createPlayer accepts, and null is returned if none does.
        for (int i = 0; player == null && i < mimeTypes.length; i++) {
            try {
                player = Manager.createPlayer(getClass().getResourceAsStream(resource + exts[i]), mimeTypes[i]);
                player.prefetch();
                player.realize();
            } catch (Exception e) {
            }
        }
        return player;
    }

    public synchronized void play(int soundId, int loops) {
        // Null players from failed loads are skipped, so requesting those sounds does nothing.
        if (enabled && this.players[soundId] != null) {
            this.loopCount = loops;
            this.queued = this.players[soundId];
            this.pending = true;
        }
    }

    private boolean startPlayer(Player player) {
        boolean started = false;
        // Returning false keeps the request pending, so run retries it on the next poll.
        if (this.current != null && this.current.getState() == Player.STARTED) {
            return false;
        }
        try {
            player.setLoopCount(this.loopCount);
            player.start();
            this.current = player;
            started = true;
        } catch (MediaException e) {
            // On a start failure the player becomes current so stop can handle it, and stop also
            // clears pending, which drops the request.
            this.current = player;
            stop();
        }
        return started;
    }

    public synchronized void stop() {
        this.pending = false;
        if (this.current != null) {
            if (this.current.getState() == Player.STARTED) {
                try {
                    this.current.stop();
                } catch (MediaException e) {
                }
            }
            this.current = null;
        }
    }

    public void setPriority(String name) {
        int newPriority;
        if (name.equals("NORM_PRIORITY")) {
            newPriority = Thread.NORM_PRIORITY;
        } else if (name.equals("MIN_PRIORITY")) {
            newPriority = Thread.MIN_PRIORITY;
        } else if (!name.equals("MAX_PRIORITY")) {
            return;
        } else {
            newPriority = Thread.MAX_PRIORITY;
        }
        this.thread.setPriority(newPriority);
    }
}
