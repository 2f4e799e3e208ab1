/*
 * Supplies a Java Sound mixer whose every method is answered from one table of default return
 * values. The mixer hands out a single shared SourceDataLine proxy, and writes to that line are
 * accepted and dropped after a short sleep.
 */
package game;

import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A test's audio device that drops what it is given, so that MicroEmulator's MIDI player opens
 * and parses the sound it is handed on a machine without one.
 */
public class NullMixer extends MixerProvider {
  /**
   * Mixer.Info's constructor is protected, which is why this is an empty anonymous subclass.
   */
  static final Mixer.Info INFO = new Mixer.Info("null", "test", "drops all audio", "1") {
  };
  static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);

  static Object answer(Class<?> type, Object[] args, Object line) {
    if (type == boolean.class)
      return true;
    // A three-argument int call such as write(b, off, len) gets back its length, so every byte
    // counts as written. Other int queries, such as buffer size, get 4096.
    if (type == int.class)
      return args != null && args.length == 3 ? args[2] : 4096;
    if (type == long.class || type == float.class)
      return type == long.class ? (Object) 0L : (Object) 0f;
    if (type == AudioFormat.class)
      return FORMAT;
    if (type == Mixer.Info.class)
      return INFO;
    if (type == Line.class || type == SourceDataLine.class)
      return line;
    if (type == Line.Info[].class)
      return new Line.Info[] { new DataLine.Info(SourceDataLine.class, FORMAT) };
    if (type == Line.Info.class)
      return new DataLine.Info(SourceDataLine.class, FORMAT);
    // Any other array type gets an empty array, and any other type, void included, gets null.
    return type.isArray() ? java.lang.reflect.Array.newInstance(type.getComponentType(), 0) : null;
  }

  static final Object LINE = Proxy.newProxyInstance(NullMixer.class.getClassLoader(),
      new Class<?>[] { SourceDataLine.class }, (p, m, a) -> {
        // The sleep paces a caller that writes in a loop, which would otherwise spin.
        if (m.getName().equals("write"))
          Thread.sleep(10);
        return answer(m.getReturnType(), a, p);
      });
  static final Mixer MIXER = (Mixer) Proxy.newProxyInstance(NullMixer.class.getClassLoader(),
      new Class<?>[] { Mixer.class }, (p, m, a) -> answer(m.getReturnType(), a, LINE));

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] { INFO };
  }

  public Mixer getMixer(Mixer.Info info) {
    return MIXER;
  }
}
