/*
 * Gives objects a name and sorts them by it, ignoring case.
 */
package net.gartevan.lib;

import java.util.Comparator;

public interface Namable {

    String getName();

    class NameComparator implements Comparator<Namable> {

        @Override
        public int compare(Namable one, Namable other) {
            String s1 = one == null ? null : one.getName();
            String s2 = other == null ? null : other.getName();

            // A null object or null name sorts after every non-null name; two nulls compare equal.
            if (s1 == null) {
                return s2 == null ? 0 : 1;
            } else if (s2 == null) {
                return -1;
            }
            return s1.compareToIgnoreCase(s2);
        }
    }

}
