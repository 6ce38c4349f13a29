package unnamed;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Provides a conversion dictionary to translate static strings.
 */
public final class LocalizedMessages {
   /**
    * Updated by every setLocale call.
    */
   public Locale locale = null;
   private ResourceBundle bundle;

   /**
    * Loads the message bundle for the given language and country codes.
    * @param lang a language code.
    * @param country a country code.
    */
   public LocalizedMessages(String lang, String country) {
      setLocale(lang, country);
   }

   /**
    * Converts the given text to another language.
    * @param text the identifier of the string to translate.
    * @return the translation corresponding to the given identifier. If the text is not matched by any
    * translation, then the text is thrown back enclosed in asterisks.
    */
   public final String getMessage(String text) {
      // Any lookup failure, a missing key or a null text included, returns the key in asterisks,
      // e.g. "title" gives "*title*".
      try {
         String message;
         message = bundle.getString(text);
         return new String(message.getBytes("UTF-8"), "UTF-8");
      } catch (Exception e) {
         return "*" + text + "*";
      }
   }

   private void setLocale(Locale newLocale) {
      locale = newLocale;
      // getBundle throws MissingResourceException when no "Messages" bundle exists, and this
      // reaches the constructor's caller.
      bundle = ResourceBundle.getBundle("Messages", locale);
   }

   /**
    * Sets a language and a country.
    * @param lang a language code.
    * @param country a country code.
    */
   public final void setLocale(String lang, String country) {
      setLocale(new Locale(lang, country));
   }
}
