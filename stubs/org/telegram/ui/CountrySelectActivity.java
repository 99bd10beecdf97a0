// Stand-in for the messenger core's CountrySelectActivity: only its Country entry (name, phone code, short name) is used here (see README).
package org.telegram.ui;

public class CountrySelectActivity {

    public static class Country {
        public String name;
        public String code;
        public String shortname;
    }
}
