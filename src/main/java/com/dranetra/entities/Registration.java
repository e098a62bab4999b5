/*
 * Loads registration settings once, in the constructor, from the key-value map that
 * DataBaseManager returns, and keeps them as strings. Known keys are copied into fields and any
 * others are skipped. The flag getters turn these strings into booleans, and only the exact string
 * "1" counts as true. Nothing reloads the values afterwards, so a new instance is needed to see
 * changed database contents.
 */
package com.dranetra.entities;

import com.dranetra.db.DataBaseManager;

import java.util.Map;

public class Registration {
    private Map<String, String> registrationMap;
    private String regCode;
    private String testExhibitor;
    /**
     * Defaults for consignment (off) and custom qualifiers and surveys (on), kept when the map
     * lacks the key.
     */
    private String consignmentExhibitor = "0";
    private String custom_qualifiers = "1";
    private String custom_surveys = "1";
    /**
     * Key names are compared to map keys exactly, with case counted.
     */
    private final String REG_CODE_NAME = "reg_code";
    private final String TEST_EXHIBITOR_NAME = "test_exhibitor";
    private final String CONSIGNMENT_EXHIBITOR_NAME = "consignment_exhibitor";
    private final String CUSTOM_QUALIFIERS =  "custom_qualifiers";
    private final String CUSTOM_SURVEYS = "custom_surveys";
    private final String LANGUAGE = "language_of_preference";

    /**
     * The defaults apply when dbm is null or the map is empty: an empty reg code, test and
     * consignment off, custom qualifiers and surveys on. With a non-empty map, a lacking
     * consignment, qualifiers or surveys key keeps that default, a lacking reg code or test
     * exhibitor key leaves that field null, and unknown keys are ignored.
     */
    public Registration(DataBaseManager dbm){

        if (dbm!=null) {
            registrationMap = dbm.getRegistrationInfo();
        }

        // The else branch covers both a null dbm and an empty map, and sets every field, so the
        // defaults described above hold there.
        if(dbm!=null && !registrationMap.isEmpty()){
            // A map holds each key once and each known key writes its own field, so the order of
            // iteration does not change the result.
            for(String key : registrationMap.keySet()){
                if(key.equals(REG_CODE_NAME)){
                    regCode = registrationMap.get(key);
                } else if(key.equals(TEST_EXHIBITOR_NAME)){
                    testExhibitor = registrationMap.get(key);
                } else if(key.equals(CONSIGNMENT_EXHIBITOR_NAME)){
                    consignmentExhibitor = registrationMap.get(key);
                } else if(key.equals(CUSTOM_QUALIFIERS)){
                    custom_qualifiers = registrationMap.get(key);
                } else if(key.equals(CUSTOM_SURVEYS)){
                    custom_surveys = registrationMap.get(key);
                }
            }
        } else { // no registration info
            regCode = "";
            testExhibitor = "0";
            consignmentExhibitor = "0";
            custom_qualifiers = "1";
            custom_surveys = "1";
        }
    }

    public String getRegCode(){
        return this.regCode;
    }

    public boolean isTestExhibitor() {
        // Any value other than exactly "1", such as "true" or "yes", reads as false.
        if(testExhibitor.equals("1")){
            return true;
        }
        return false;
    }

    public boolean isConsignmentExhibitor(){
        if(consignmentExhibitor.equals("1")){
            return true;
        }
        return false;
    }

    public boolean getCustomQualifiers(){
        if(custom_qualifiers.equals("1")){
            return true;
        }
        return false;
    }

    public boolean getCustomSurveys(){
        if(custom_surveys.equals("1")){
            return true;
        }
        return false;
    }

    @Override
    public String toString(){
        // Lists every parsed field but not the raw map.
        return "Registration{" +
                "reg code=" + regCode + "; " +
                "test exibitor="  + testExhibitor + "; " +
                "consignment exhibitor=" + consignmentExhibitor + "; " +
                "custom qualifiers=" + custom_qualifiers + "; " +
                "custom surveys="  + custom_surveys + '}';
    }
}
