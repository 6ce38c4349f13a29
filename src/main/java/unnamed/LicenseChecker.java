/*
 * Loads a license file, decrypts its text, and accepts the entry lines only when the signature on
 * the first line matches the machine identifier joined with those lines. Every load begins with
 * reset, so any failure leaves the checker unlicensed with empty arrays. Each accepted entry fills
 * the same index in the parallel names, dates and notes arrays. isLicensed lets the FREE and
 * UNLIMITED editions pass whatever the file holds.
 */
package unnamed;

import java.util.Base64;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import app.Launcher;

/**
 * Object to verify licenses.
 */
public final class LicenseChecker {
   private static DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyyMMdd");
   
   private boolean licensed;
   String[] names;
   DateTime[] dates;
   private String[] notes;
   DateTime loadTime;
   
   /**
    * Creates a new object with default license.
    * @return the created object.
    */
   public static LicenseChecker createDefault() {
      LicenseChecker c = new LicenseChecker();
      // Reads a fixed relative file name; any exception while reading, decrypting or parsing it is
      // caught in loadLicense.
      c.loadLicense("yEM.lycis");
      return c;
   }
   
   private LicenseChecker() {
      reset();
   }
   
   private void reset() {
      licensed = false;
      names = new String[0];
      dates = new DateTime[0];
      notes = new String[0];
      loadTime = new DateTime();
   }
   
   private void loadLicense(String name) {
      reset();
      String contents;
      try {
         contents = AppUtils.readText(name);
         String decoded = CryptoUtil.decrypt(contents);
         String[] lines = decoded.split("\\r?\\n");
         // A file with only a signature line and no entries leaves the checker reset and
         // unlicensed.
         if (lines.length <= 1) {
            return;
         }
         parseLicense(lines);
      } catch (Exception e) {
         reset();
      }
   }
   
   private void parseLicense(String[] lines) {
      String sign = lines[0];
      MachineIdentity machineSigData = MachineIdentity.INSTANCE;
      StringBuilder sb = new StringBuilder();
      // The signed text is the machine identifier followed by each entry line, each ending in a
      // newline, so a different identifier gives a different text to verify.
      sb.append(machineSigData.identifier).append('\n');
      for (int i = 1; i < lines.length; ++i) {
         sb.append(lines[i]).append('\n');
      }
      
      String stringToSign = sb.toString();
      // verify signature
      if (!verifySignature(stringToSign, sign)) {
         return;
      }
      
      // Each entry line is split on single spaces as date (yyyyMMdd), name and an optional note; a
      // line with too few parts or a bad date throws, and loadLicense then resets everything.
      names = new String[lines.length - 1];
      dates = new DateTime[lines.length - 1];
      notes = new String[lines.length - 1];
      for (int i = 1; i < lines.length; ++i) {
         String line = lines[i];
         String[] parsed = line.split(" ");
         dates[i - 1] = DateTime.parse(parsed[0], dateFormat);
         names[i - 1] = parsed[1];
         notes[i - 1] = parsed.length > 2 ? parsed[2] : "";
      }
      licensed = true;
   }
   
   /**
    * Never throws: bad Base64, an unparsable key or a failed check all come back as false.
    */
   private static boolean verifySignature(String input, String sign) {
      try {
         byte[] rawInput = input.getBytes();
         byte[] rawSign = Base64.getDecoder().decode(sign.getBytes());
         return CryptoUtil.verifySignature(rawInput, rawSign, CryptoUtil.parsePublicKey(
               Base64.getDecoder().decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDBimpbNCFlLfTE6tg5oKzwKwtB/8jVMLMgGeq0eTbevjon2AF8fB+ck2zIxkU5AVXkroCGk3mki3D2wSxWsLa3CL02iKYlHqBx/6DfIPVWYLWMqOdb8Ew81j24UVtM6AGb3KhFbMXqepvH42PhZMYx1So0doLQv5pBjMbZIhe72wIDAQAB"
                     .getBytes())));
      } catch (Exception e) {
         return false;
      }
   }
   
   /**
    * Tells whether application is properly licensed.
    * @return {@code true} if application is licensed, {@code false} otherwise.
    */
   public final boolean isLicensed() {
      if (Launcher.edition == LicenseType.FREE 
            || Launcher.edition == LicenseType.UNLIMITED) {
         return true;
      } else {
         return licensed;
      }
   }
   
   /**
    * Encrypts the machine identifier together with the given date and name.
    */
   public static String hashLicense(String dateStr, String name) {
      MachineIdentity machineSigData = MachineIdentity.INSTANCE;
      // Joins identifier, date and name with newlines before encrypting; if encryption throws, a
      // fixed string is returned instead.
      String toEncrypt = machineSigData.getIdentifier() + '\n' + dateStr + '\n' + name;
      try {
         return CryptoUtil.encrypt(toEncrypt);
      } catch (Exception e) {
         return "8mVJ9OXxX9KMUg160Mdeb6wpM9Snz7iR+0wPDABXfNM";
      }
   }
}
