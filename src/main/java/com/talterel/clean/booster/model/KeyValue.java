/*
 * Holds one name paired with one string value.
 */
package com.talterel.clean.booster.model;

public class KeyValue {
    public String name;
    public String value;
}
