/*
 * Holds one semicolon-separated location record, built by parse and written out by toString. parse
 * needs at least thirteen fields, with a numeric sector, area and population; any missing or
 * malformed field makes it return null instead of a partial record.
 */
package unnamed;

/**
 * Describes a location.
 * 
 */
public final class SiteRecord {
   private String siteId;
   private int sector;
   private String siteName;
   public String region;
   public String province;
   public String municipality;
   public String locality;
   private String postalCode;
   private String zone;
   private double area;
   private double population;
   private String note;
   private String source;
   
   /**
    * Parses a line of text.
    * 
    * @param line the text to parse.
    * @return a site entry, or {@code null} if line can't be parsed.
    */
   public static SiteRecord parse(String line) {
      // split drops trailing empty strings, so a line whose last fields are empty has too few
      // fields and yields null.
      String[] fields = line.split(";");
      try {
         SiteRecord result = new SiteRecord();
         result.siteId = fields[0];
         result.sector = Integer.parseInt(fields[1]);
         result.siteName = fields[2];
         result.region = fields[3];
         result.province = fields[4];
         result.municipality = fields[5];
         result.locality = fields[6];
         result.postalCode = fields[7];
         result.zone = fields[8];
         result.area = Double.parseDouble(fields[9]);
         result.population = Double.parseDouble(fields[10]);
         result.note = fields[11];
         result.source = fields[12];
         return result;
      } catch (Exception e) {
         return null;
      }
   }
   
   @Override
   public final String toString() {
      // Adds a density field after population that parse does not read: area 4 and population 100
      // give 25.0, and a non-positive area gives 0.
      return siteId + ";" + 
               sector + ";" +
               siteName + ";" +
               region + ";" + 
               province + ";" + 
               municipality + ";" +
               locality + ";" +
               postalCode + ";" + 
               zone + ";" +
               area + ";" + 
               population + ";" + 
               (area > 0 ? population / area : 0) + ";" + 
               note + ";" +
               source
            ;
   }
}
