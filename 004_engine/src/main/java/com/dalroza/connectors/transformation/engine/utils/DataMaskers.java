/*
 * Defines fixed, named pairs of a regular expression and a replacement string for masking
 * sensitive text such as card numbers and passwords. getDataMaskers builds the set, and callers
 * read each entry through its getters.
 */
package com.dalroza.connectors.transformation.engine.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class DataMaskers {

    private final String maskName;
    private final String maskExpression;
    private final String maskSubstitution;
    static final String CARD_TYPE_1 = "CARD-1";
    static final String CARD_TYPE_2 = "CARD-2";
    static final String CARD_TYPE_3 = "CARD-3";
    static final String PASSWORD = "PASSWORD";

    DataMaskers(String maskName, String maskExpression, String maskSubstitution) {
        this.maskName = maskName;
        this.maskExpression = maskExpression;
        this.maskSubstitution = maskSubstitution;
    }

    /**
     * @return List of objects containing the data masking config
     */
    static List<DataMaskers> getDataMaskers(){
        // Each call returns a new mutable list. The CARD-2 pattern matches a digit only when 4 to
        // 14 characters follow it, so replacing matches in 1234567812345678 with X gives
        // 1XXXXXXXXXXX5678, while CARD-3 keeps only the last four.
        return new ArrayList<>(Arrays.asList(new DataMaskers(CARD_TYPE_1,"\\d","X") ,
                new DataMaskers(CARD_TYPE_2,"[0-9](?!.{15})(?=.{4})","X"),
                new DataMaskers(CARD_TYPE_3,"[0-9](?=.{4})","X"),
                new DataMaskers(PASSWORD,".","*")));
    }

    String getMaskName() {
        return maskName;
    }

    String getMaskExpression() {
        return maskExpression;
    }

    String getMaskSubstitution() {
        return maskSubstitution;
    }
}
