package unnamed;

/**
 * A single antenna cell of a site.
 * 
 */
public final class AntennaCell implements Comparable {
   /**
    * copy() gives position and extras new objects; string fields are shared.
    */
   public Point3d position = new Point3d();// offset coordinates
   public double height; // above the site quote
   public double azimuth; // bearing
   public double power; // transmitted power
   public double gain;
   public double mechanicalTilt;
   public double electricalTilt;
   public boolean active = true;
   public double frequency = 0;
   public double gainOffset;
   public double weight = 1;
   public double load;
   public double usage;
   public String baseName = "";
   public String variant = "";
   public String technology = "";
   public KeyValueMap extras = new KeyValueMap();
   public AntennaModel cachedModel;
   
   /**
    * Makes a copy.
    * 
    * @return clone object.
    */
   public final AntennaCell copy() {
      AntennaCell cell = new AntennaCell();
      
      // names
      cell.baseName = baseName;
      cell.variant = variant;
      // physical
      cell.position = new Point3d(position);
      // technical
      cell.height = height;
      cell.azimuth = azimuth;
      cell.power = power;
      cell.gain = gain;
      cell.mechanicalTilt = mechanicalTilt;
      cell.electricalTilt = electricalTilt;
      cell.active = active;
      // support elements
      cell.frequency = frequency;
      cell.gainOffset = gainOffset;
      cell.weight = weight;
      cell.load = load;
      cell.usage = usage;
      cell.technology = technology;
      // extras
      cell.extras = extras.copy();
      
      return cell;
   }
   
   /**
    * Builds the full file name of the antenna pattern of this cell.
    * 
    * @param settings the settings that supply the antennas folder.
    * @param referenceFileName base used to resolve names starting with a dot. May be {@code null}.
    * @return resulting file name.
    */
   public final String resolveFile(Settings settings, String referenceFileName) {
      // baseName and variant are joined with a separator only when both are present; null parts
      // are skipped.
      String result = "";
      // subfolder name + ant file name = complete file name
      if (baseName != null) {
     	  result = baseName;
      }
      if (variant != null) {
     	  result += (result.isEmpty() ? "" : AppUtils.fileSeparator) + variant;
      }
      // auto extension
      if (!result.toLowerCase().endsWith(".msi")
            && !result.toLowerCase().endsWith(".ant")) {
         result += ".msi";
      }
      // fully resolved file name
      final String customPatternPrefix = ".";
      if (!AppUtils.isAbsolutePath(result)) {
         // substring(2) drops the first two characters: "./x.msi" becomes reference + separator +
         // "x.msi". With a null reference the name stays as it is.
         if (result.startsWith(customPatternPrefix)) {
            // resolve path relative to reference file name
            if (referenceFileName != null) {
               result = referenceFileName + AppUtils.fileSeparator + result.substring(2);
            }
         } else {
            result = settings.antennasFolderWithSeparator() + result;
         }
      }
      // tilt and frequency placeholders
      if (result.contains("$")) {
    	  result = result.replace("$1t", String.format("%01d", (int) electricalTilt));
    	  result = result.replace("$2t", String.format("%02d", (int) electricalTilt));
    	  result = result.replace("$3f", String.format("%03d", (int) frequency));
    	  result = result.replace("$4f", String.format("%04d", (int) frequency));
      }
      return result;
   }
   
   /**
    * Checks whether an electrical tilt (input value) is one of the electrical tilts contained in the allowed string.
    * @param allowed the constraint.
    * @param value the value to check.
    * @return {@code true} if value is allowed; {@code false} otherwise.
    */
   public static boolean matchesAllowed(String allowed, double value) {
	   // No integers in allowed means any value passes. Equality with a listed integer is exact,
	   // so 2.5 never matches. Otherwise the value passes only if no listed integer lies in 0..16:
	   // {2,4} with 6 fails, {90} with 6 passes.
	   int[] i = AppUtils.extractIntegers(allowed);
	   if (i.length == 0)
		   return true;
	   boolean oneMatches = false;
	   for (int j = i.length - 1; j >= 0; --j) {
		   if (i[j] == value)
			   return true;
		   else if (i[j] >= 0 && i[j] <= 16)
			   oneMatches = true;
	   }
	   // no listed value lies in the tilt range
	   return !oneMatches;
   }
   
   /**
    * Converts an instance to a text.
    * 
    * @param nameOfSite the identifier of the site to which this cell belong.
    * @return brief serialization of this object.
    */
   public final String serialize(final String nameOfSite) {
      // The field order must match deserialize. A '^' inside a name, label or variant shifts every
      // later field.
      return nameOfSite
            + '^' + frequency
            + '^' + technology
            + '^' + baseName
            + '^' + variant
            + '^' + height
            + '^' + position.getZ()
            + '^' + azimuth
            + '^' + power
            + '^' + gain
            + '^' + mechanicalTilt
            + '^' + electricalTilt
            + '^' + gainOffset
            + '^' + weight
            + '^' + load
            + '^' + usage
            + '^' + position.getX()
            + '^' + position.getY()
            ;
   }
   
   /**
    * Interprets the serialized datum to create a new cell.
    * 
    * @param _serialized the serialized cell data.
    * @return restored cell object.
    */
   public static AntennaCell deserialize(String _serialized) {
      AntennaCell result = new AntennaCell();
      // Limit -1 keeps trailing empty fields. Index 0, the site name, is ignored. Fewer than 18
      // fields throws ArrayIndexOutOfBoundsException; bad numbers throw NumberFormatException.
      // active and extras are not serialized, so they keep their defaults.
      String[] fields = _serialized.split("\\^", -1);
      result.frequency = Double.parseDouble(fields[1]);
      result.technology = fields[2];
      result.baseName = fields[3];
      result.variant = fields[4];
      result.height = Double.parseDouble(fields[5]);
      result.position.setZ(Double.parseDouble(fields[6]));
      result.azimuth = Double.parseDouble(fields[7]);
      result.power = Double.parseDouble(fields[8]);
      result.gain = Double.parseDouble(fields[9]);
      result.mechanicalTilt = Double.parseDouble(fields[10]);
      result.electricalTilt = Double.parseDouble(fields[11]);
      result.gainOffset = Double.parseDouble(fields[12]);
      result.weight = Double.parseDouble(fields[13]);
      result.load = Double.parseDouble(fields[14]);
      result.usage = Double.parseDouble(fields[15]);
      result.position.setX(Double.parseDouble(fields[16]));
      result.position.setY(Double.parseDouble(fields[17]));
      
      return result;
   }
   
   /**
    * Avoids illegal weights.
    * 
    * @param weight the weight.
    */
   public final void setWeight(double weight) {
      // Out-of-range values become 1 instead of being clamped: 1.2 and -0.1 both give 1. NaN fails
      // both comparisons and is kept.
      this.weight = weight;
      if (this.weight < 0 || this.weight > 1) {
         this.weight = 1;
      }
   }
   
   /**
    * Builds a name that approximately identifies the sector.
    * 
    * @param siteName the identifier of the site.
    * @return generated string.
    */
   public final String labelFor(String siteName) {
      // The technology and its dash are left out when the technology is empty.
      return siteName + '-' + 
            (technology.isEmpty() ? "" : (technology + '-'))
            + AppUtils.formatNumber(azimuth);
   }
   
   /**
    * Ensures correct load.
    * 
    * @param load the value to check.
    */
   public final void setLoad(double load) {
      // Same rule as setWeight: values outside [0,1] become 1.
      this.load = load;
      if (this.load < 0 || this.load > 1) {
         this.load = 1;
      }
   }
   
   /**
    * Ensures correct usage.
    * 
    * @param usage the value to check.
    */
   public final void setUsage(double usage) {
      // Same rule as setWeight: values outside [0,1] become 1.
      this.usage = usage;
      if (this.usage < 0 || this.usage > 1) {
         this.usage = 1;
      }
   }

   @Override
   public final int compareTo(Object o) {
      // Orders by frequency, then technology, then azimuth. A non-cell argument throws
      // ClassCastException.
      AntennaCell right = (AntennaCell) o;
      if (frequency < right.frequency)
         return -1;
      else if (frequency > right.frequency)
         return +1;
      else {
         final int second = technology.compareTo(right.technology);
         if (second != 0)
            return second;
         else
            return Double.compare(azimuth, right.azimuth);
      }
   }
}
