/*
 * Walks every cell of every site and, for each active cell, checks through the shared PatternCache
 * that its antenna model loads, that the cell's gain is close to the model's gain, and optionally
 * that its electrical tilt appears among the tilts listed in its variant. Problems are reported in
 * dismissable messages. Each kind of message has its own flag, and once a dialog returns false
 * that kind stays silent for the rest of the pass. The instance method only forwards its stored
 * settings to the static synchronized check.
 */
package unnamed;

import java.util.List;

/**
 * Verifies the patterns to identify problems.
 */
public final class PatternValidator {
   private final boolean checkTilt;
   /**
    * Limits are absolute gain differences; a zero or negative limit disables that level, and when
    * both are non-positive no gain check runs.
    */
   private final double slightGainLimit;
   private final double severeGainLimit;
   
   public PatternValidator(boolean checkTilt, double slightGainLimit, 
                           double severeGainLimit) {
      this.checkTilt = checkTilt;
      this.slightGainLimit = slightGainLimit;
      this.severeGainLimit = severeGainLimit;
   }
   
   public final void validate(Settings settings, Project project, String projectFileName) {
      validate(settings, project, projectFileName, checkTilt, slightGainLimit, severeGainLimit);
   }
   
   /**
    * Verifies the patterns of the active cells to identify problems.
    */
   public static synchronized void validate(Settings settings, Project project, String projectFileName, 
                                            boolean checkTilt, 
                                            double slightGainLimit, double severeGainLimit) {
      // Flags are local, so silenced messages come back on the next call.
      boolean showMissingMessage = true; // file not found
      boolean showGainMessage = true; // gain error
      boolean showTiltMessage = true; // tilt error
      
      PatternCache cache = PatternCache.getInstance();
      // gains are checked only when a limit is set
      boolean checkGains = slightGainLimit > 0 || severeGainLimit > 0;
      Site[] sites = project.getItems();
      for (Site site: sites) {
         List sectors = site.getSectors();
         for (int k = 0; k < sectors.size(); ++k) {
            AntennaCell cell = (AntennaCell) sectors.get(k);
            if (cell.active) {
               // The file is resolved against the project file name, so names starting with a dot
               // are read relative to it; the cache loads a model on first request and stores even
               // a null result.
               AntennaModel model = cache.getPattern(settings, cell.resolveFile(settings, projectFileName));
               if (model == null) {
                  if (showMissingMessage)
                     showMissingMessage = AppUtils.showDismissableMessage(
                           "Attenzione: la cella ID=" + site.getName() + "/" + (k+1) + "(" + cell.labelFor(site.getName()) + ") ha un diagramma di antenna non valido/non esistente:\n" + cell.resolveFile(settings, projectFileName),
                           "Diagramma antenna non valido!");
               } else if (checkGains){
                  // The severe limit is tested first: with limits 1 and 3, a difference of -3.5
                  // reports only the severe message and 0.5 reports nothing.
                  double diff = cell.gain - model.getGain();
                  double err = Math.abs(diff);
                  if (showGainMessage) {
                     if (severeGainLimit > 0 && err >= severeGainLimit) {
                        showGainMessage = AppUtils.showDismissableMessage(
                              "Attenzione: la cella ID=" + site.getName() + "/" + (k+1) + "(" + cell.labelFor(site.getName()) + ") " + 
                                    "ha un gain GRAVEMENTE scorretto" + "(err=" + (diff > 0 ? "+" : "") + AppUtils.formatDecimal(diff, 2) + "): " + 
                                    AppUtils.formatDecimal(cell.gain, 2) + " invece di " + AppUtils.formatDecimal(model.getGain(), 2),
                              "Diagramma antenna: GRAVE problema col gain");
                     } else if (slightGainLimit > 0 && err >= slightGainLimit) {
                        showGainMessage = AppUtils.showDismissableMessage(
                              "Attenzione: la cella ID=" + site.getName() + "/" + (k+1) + "(" + cell.labelFor(site.getName()) + ") " + 
                                    "ha un gain leggermente scorretto" + "(err=" + (diff > 0 ? "+" : "") + AppUtils.formatDecimal(diff, 2) + "): " + 
                                    AppUtils.formatDecimal(cell.gain, 2) + " invece di " + AppUtils.formatDecimal(model.getGain(), 2),
                              "Diagramma antenna: lieve problema col gain");
                     }
                  }
                  
               }
               // checks tilt
               if (checkTilt && cell.electricalTilt != 0 && showTiltMessage) {
                  // Runs even when the model is missing; a zero tilt is never checked, and a
                  // variant with no listed number from 0 to 16 accepts any tilt.
                  if (!AntennaCell.matchesAllowed(cell.variant, cell.electricalTilt)) {
                     showTiltMessage = AppUtils.showDismissableMessage(
                           "Attenzione: la cella ID=" + site.getName() + "/" + (k+1) + "(" + cell.labelFor(site.getName()) + ") " + 
                                 "ha un tilt elettrico che sembra scorretto: " + cell.electricalTilt + "\nDiagramma: " + cell.variant,
                           "Tilt elettrico probabilmente errato.");
                  }
               }
            }
         }
      }
   }
}
