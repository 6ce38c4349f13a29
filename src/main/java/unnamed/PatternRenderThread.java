/*
 * Reads a terrain file on a background thread, samples a square grid of kSamples by kSamples
 * values around a centre point, and writes that grid to an output file. launch is the only way to
 * create and start an instance. run does loading, sampling and writing in one try block and shows
 * any exception in a message on the parent component instead of propagating it.
 */
package unnamed;

import java.awt.Component;

/**
 * Calculates a pattern in a separate thread and provides the result.
 */
public final class PatternRenderThread extends Thread {
   private final Settings settings;
   private final Component parent;
   private final String dtmFileName;
   private final int kSamples;
   private final Point2d around;
   private final double step;
   private final boolean interpolation;
   private final String outputFileName;
   
   // launching this method creates a new instance and starts the thread
   public static void launch(Settings settings, Component parent, String dtmFileName, String outputFileName,
                          int kSamples, Point2d around, double step, boolean interpolation) {
      PatternRenderThread thread = new PatternRenderThread(settings, parent, dtmFileName, outputFileName,
                                                            kSamples, around, step, interpolation);
      thread.start();
   }
   
   private PatternRenderThread(Settings settings, Component parent, String dtmFileName,
         String outputFileName, int kSamples, Point2d around, double step, 
         boolean interpolation) {
      this.parent = parent;
      this.settings = settings;
      this.dtmFileName = dtmFileName;
      this.outputFileName = outputFileName;
      this.kSamples = kSamples;
      this.around = around;
      this.step = step;
      this.interpolation = interpolation;
   }
   
   @Override
   public final void run() {
      try {
         AntennaPattern pattern = Cli.terrainFromFile(dtmFileName).read(settings, interpolation);
         // Offsets use integer division: kSamples 5 gives -2 to +2 steps from the centre, kSamples
         // 4 gives -1 to +2, and zero or fewer gives an empty matrix.
         double[][] samples = pattern.sample(kSamples, kSamples, around, step);
         XyzGridWriter writer = new XyzGridWriter();
         // The output file holds the samples, whose first one lies (kSamples-1)/2 steps below the centre.
         writer.write(new BilinearPattern(samples, new Point2d(around.getX() - (kSamples - 1) / 2 * step,
               around.getY() - (kSamples - 1) / 2 * step), new Point2d(step, step)), outputFileName);
      } catch (Exception e) {
         // Both the message and toString are shown; a null message prints as the text null.
         AppUtils.showMessage(parent, e.getMessage() + "\n" + e.toString(), "ERROR");
      }
   }
}
