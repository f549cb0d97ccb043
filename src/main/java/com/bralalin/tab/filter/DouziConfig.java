package com.bralalin.tab.filter;

/**
 * Gson model of an effect's params.txt.
 */
public class DouziConfig {

    /**
     * Null when params.txt has no colors key, as Gson leaves a missing field unset.
     */
    public Colors[] colors;

    public static class Colors {
        /** Icon file name in the effect's folder. */
        public String iconBackImage;
    }
}
