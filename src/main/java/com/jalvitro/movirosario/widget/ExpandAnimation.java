package com.jalvitro.movirosario.widget;

/**
 * Number helper for getTimeArrive: reads the first number in an arrival text such as " 5 min. ".
 */
public class ExpandAnimation {

    /**
     * Returns the first run of digits in s as an int, or defecto when s holds none.
     */
    public static int strToInteger(String s, int defecto) {
        // Non-digit runs become spaces, so " 5 min. " gives "5". Text with no digit leaves "",
        // which returns defecto.
        String numero = s.replaceAll("[^0-9]+", " ").trim().split(" ")[0];
        return numero.length() == 0 ? defecto : Integer.parseInt(numero);
    }
}
