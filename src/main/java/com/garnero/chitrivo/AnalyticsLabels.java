/*
 * Cleans text for analytics labels, and blanks search text that looks like an email, link or phone
 * number.
 */
package com.garnero.chitrivo;

final class AnalyticsLabels {
    static String label(String value) {
        String clean = value == null ? "" : value.replaceAll("[\\p{Cntrl}]", " ").trim();
        return clean.length() > 100 ? clean.substring(0, 100) : clean;
    }

    static String search(String value) {
        String clean = label(value);
        if (clean.contains("@") || clean.matches("(?is).*?(https?://|www\\.).*")
                || clean.replaceAll("[^0-9]", "").length() >= 7) return "";
        return clean;
    }
}
