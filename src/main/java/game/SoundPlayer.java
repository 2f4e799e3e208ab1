package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class SoundPlayer implements Runnable
{
  static boolean running = false;
  static volatile int m_requiredSound = -1;
  static int m_currentSound = -1;
  static int m_soundCount;
  static Player player;

  public void onIdle()
  {
  }

  /**
   * Request that the given sound be played.
   */
  public synchronized void requestSound(int soundId)
  {
    // The player exists only after a sound has been chosen, so stop it only then.
    if (m_currentSound != -1)
      stopPlayer();

    m_requiredSound = soundId;
  }

  /**
   * Stop the player.
   */
  public void stopPlayer()
  {
    try
    {
      // Player states STARTED (400) and PREFETCHED (300) are checked in order, so a playing sound
      // is stopped first and then its resources are released.
      if (player.getState() == Player.STARTED)
        player.stop();

      if (player.getState() == Player.PREFETCHED)
        player.deallocate();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Stop the sound thread.
   */
  public void stop()
  {
    running = false;
  }

  /**
   * The thread.
   */
  public void run()
  {
    running = true;
    while (running)
    {
      try
      {
        // If we have a required sound..
        if (m_requiredSound != -1)
        {
          // Make that our current sound and clear the required..
          synchronized (this)
          {
            m_currentSound = m_requiredSound;
            // Clear the request so each sound plays once.
            m_requiredSound = -1;
          }

          // Read in the MIDI for this item..
          try
          {
            String path = "/sound.bin";
            // Absolute path, so the class used only selects the loader.
            DataInputStream io = new DataInputStream(path.getClass().getResourceAsStream(path));

            // Read the header..
            byte[] pos = new byte[4];
            io.readFully(pos);

            // Get the number of sounds..
            m_soundCount = GameCanvas.readInt32(pos, 0) - 1;

            // Read in all the positions, so we can find where our sound starts..
            pos = new byte[4 + (4 * m_soundCount)];
            // Offsets are cumulative end positions of each sound, counted from the end of this
            // table.
            io.readFully(pos, 0, pos.length);

            // Skip length is the offset minus the previous one. With offsets 100 and 250, sound 1
            // is 150 bytes long after skipping 100.
            int lastPos = 0;

            // For each track..
            for (int i = 0; i < m_soundCount; ++i)
            {
              // Get our position..
              int p = GameCanvas.readInt32(pos, 4 + (4 * i));

              // Compute the length to skip file to..
              int length = p - lastPos;

              // If this is our sound, read in enough and play it..
              if (i == m_currentSound)
              {
                // Read in this sound..
                pos = new byte[length];
                io.readFully(pos, 0, length);

                // Close the last sound's player, then create one for this sound..
                if (player != null)
                  player.close();
                player = Manager.createPlayer(new ByteArrayInputStream(pos), "audio/midi");

                // Realize the player..
                player.realize();

                // Play it..
                player.start();
                break;
              }
              else
              {
                // Not found yet, skip it..
                io.skip(length);
                // lastPos only advances past skipped sounds.
                lastPos = p;
              }
            }

            // Finished..
            io.close();

            // Collect garbage..
            System.gc();
          }
          catch (Exception e)
          {
            GameCanvas.logError("Sound Init", e);
          }
        }
        else
        {
          // Idle polling: yield rather than spin while no sound is requested.
          Thread.yield();
        }
      }
      catch (Exception e)
      {
      }
    }
  }
}
