/*
 * Pairs a label with its score for one prediction entry.
 */
package com.galvoto.kiddocode.ml;

public class PredictResult {
    String label;
    float score;

    public PredictResult(String n, float s) {
        label = n;
        score = s;
    }
}
