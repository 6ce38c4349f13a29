package unnamed;

import java.util.List;

/**
 * Verifies the patterns to identify problems.
 */
public final class PatternValidator {
   private final boolean checkTilt;
   private final double slightGainLimit;
   private final double severeGainLimit;
   
   public PatternValidator(boolean checkTilt, double slightGainLimit, 
                           double severeGainLimit) {
      this.checkTilt = checkTilt;
      this.slightGainLimit = slightGainLimit;
      this.severeGainLimit = severeGainLimit;
   }
   
   /**
    * Uses the flags and limits given at construction.
    */
   public final void validate(Settings settings, Project project, String projectFileName) {
      validate(settings, project, projectFileName, checkTilt, slightGainLimit, severeGainLimit);
   }
   
   /**
    * Verifies the patterns of the active cells to identify problems.
    */
   public static synchronized void validate(Settings settings, Project project, String projectFileName, 
                                            boolean checkTilt, 
                                            double slightGainLimit, double severeGainLimit) {
      // Each flag takes the value returned by its dismissable message, which decides whether later
      // messages of that kind appear during this run.
      boolean showMessage1 = true; // file not found
      boolean showMessage2 = true; // gain error
      boolean showMessage3 = true; // tilt error
      
      // Shared cache: validation also loads patterns into it for later use.
      PatternCache cache = PatternCache.getInstance();
      // gains are checked only when a limit is set
      boolean checkFiles = slightGainLimit > 0 || severeGainLimit > 0;
      Site[] sites = project.getItems();
      for (Site s: sites) {
         List sectors = s.getSectors();
         for (int k = 0; k < sectors.size(); ++k) {
            AntennaCell c = (AntennaCell) sectors.get(k);
            // Inactive cells are skipped entirely.
            if (c.active) {
               AntennaModel am = cache.getPattern(settings, c.resolveFile(settings, projectFileName));
               if (am == null) {
                  if (showMessage1)
                     showMessage1 = AppUtils.showDismissableMessage(
                           "Attenzione: la cella ID=" + s.getName() + "/" + (k+1) + "(" + c.labelFor(s.getName()) + ") ha un diagramma di antenna non valido/non esistente:\n" + c.resolveFile(settings, projectFileName),
                           "Diagramma antenna non valido!");
               } else if (checkFiles){
                  // diff is the cell gain minus the pattern gain. Severe is tested first, so at
                  // most one gain message is shown per cell. A limit of 0 or less disables that
                  // level: with slight 1 and severe 3, a diff of -1.5 gives the slight message.
                  double diff = c.gain - am.getGain();
                  double err = Math.abs(diff);
                  if (showMessage2) {
                     if (severeGainLimit > 0 && err >= severeGainLimit) {
                        showMessage2 = AppUtils.showDismissableMessage(
                              "Attenzione: la cella ID=" + s.getName() + "/" + (k+1) + "(" + c.labelFor(s.getName()) + ") " + 
                                    "ha un gain GRAVEMENTE scorretto" + "(err=" + (diff > 0 ? "+" : "") + AppUtils.formatDecimal(diff, 2) + "): " + 
                                    AppUtils.formatDecimal(c.gain, 2) + " invece di " + AppUtils.formatDecimal(am.getGain(), 2),
                              "Diagramma antenna: GRAVE problema col gain");
                     } else if (slightGainLimit > 0 && err >= slightGainLimit) {
                        showMessage2 = AppUtils.showDismissableMessage(
                              "Attenzione: la cella ID=" + s.getName() + "/" + (k+1) + "(" + c.labelFor(s.getName()) + ") " + 
                                    "ha un gain leggermente scorretto" + "(err=" + (diff > 0 ? "+" : "") + AppUtils.formatDecimal(diff, 2) + "): " + 
                                    AppUtils.formatDecimal(c.gain, 2) + " invece di " + AppUtils.formatDecimal(am.getGain(), 2),
                              "Diagramma antenna: lieve problema col gain");
                     }
                  }
                  
               }
               // checks tilt
               if (checkTilt && c.electricalTilt != 0 && showMessage3) {
                  // The tilt check runs even when the pattern is missing. A zero tilt is never
                  // checked.
                  if (!AntennaCell.matchesAllowed(c.variant, c.electricalTilt)) {
                     showMessage3 = AppUtils.showDismissableMessage(
                           "Attenzione: la cella ID=" + s.getName() + "/" + (k+1) + "(" + c.labelFor(s.getName()) + ") " + 
                                 "ha un tilt elettrico che sembra scorretto: " + c.electricalTilt + "\nDiagramma: " + c.variant,
                           "Tilt elettrico probabilmente errato.");
                  }
               }
            }
         }
      }
   }
}
