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
    public static boolean enabled = false;

    public SoundPlayer(String[] files) {
        this.players = new Player[files.length];
        for (int i = 0; i < files.length; i++) {
            this.players[i] = loadPlayer(files[i]);
        }
        this.running = true;
        this.thread = new Thread(this);
        Thread thread = this.thread;
        Thread thread2 = this.thread;
        thread.setPriority(1);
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
                Thread thread = this.thread;
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    public Player loadPlayer(String resource) {
        String[] mimeTypes = new String[]{"audio/midi", "audio/amr", "audio/x-wav", "audio/mmf"};
        String[] exts = new String[]{".mid", ".amr", ".wav", ".mmf"};
        Player player = null;
        int i = 0;
        while (player == null) {
            int i2 = i;
            if (i2 >= mimeTypes.length) {
                return player;
            }
            try {
                Player player2 = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append(resource).append(exts[i2]).toString()), mimeTypes[i2]);
                try {
                    player2.prefetch();
                    player2.realize();
                    player = player2;
                } catch (Exception e) {
                    player = player2;
                }
            } catch (Exception e2) {
            }
            i = i2 + 1;
        }
        return player;
    }

    public synchronized void play(int soundId, int loops) {
        if (enabled && this.players[soundId] != null) {
            this.loopCount = loops;
            this.queued = this.players[soundId];
            this.pending = true;
        }
    }

    private boolean startPlayer(Player player) {
        boolean z = false;
        if (this.current != null && this.current.getState() == Player.STARTED) {
            return false;
        }
        try {
            player.setLoopCount(this.loopCount);
            player.start();
            this.current = player;
            z = true;
        } catch (MediaException e) {
            this.current = player;
            stop();
        }
        return z;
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
            newPriority = 5;
        } else if (name.equals("MIN_PRIORITY")) {
            newPriority = 1;
        } else if (!name.equals("MAX_PRIORITY")) {
            return;
        } else {
            newPriority = 10;
        }
        this.thread.setPriority(newPriority);
    }
}
