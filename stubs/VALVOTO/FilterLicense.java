/*
 * Stand-in for the maker's licence check, which is not part of this project.
 * It always refuses: no key, setting, date, file or test makes isValid() true.
 */
package VALVOTO;

public class FilterLicense {

   public static void checkLicenseStatus() {   // there is no licence to look up here
   }

   public static boolean isValid() {
      return(false);
   }
}
