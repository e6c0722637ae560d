package com.brasario.main.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class Attributes implements Serializable {
    //server assigned id
    @DatabaseField(id = true,uniqueCombo=true)
    public int attributeid;
    //actual value of the attribute
    @DatabaseField(uniqueCombo=true)
    public String attribute;
    //translation of the attribute
    @DatabaseField
    public String translation;
    //if the attribute is active
    @DatabaseField
    public boolean active;
    //if the attribute should be explicitly shown to other user
    @DatabaseField
    public boolean showasinterest;
    @DatabaseField
    public String imageHash;
    //score of the attribute
    @DatabaseField
    public int score;

    /**
     * The categoryid column holds the primary key of AttributesCategories, and foreignAutoRefresh
     * loads the category on each query.
     */
    @DatabaseField(columnName = "categoryid",foreign = true,foreignAutoRefresh = true)
    public AttributesCategories category;

    /**
     * Equality uses only the attribute text, so rows with different ids but the same text are
     * equal; this.attribute must not be null.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof Attributes){
            Attributes at2 = (Attributes)o;
            if(attribute.equals(at2.attribute))return true;
        }
        return false;
    }
}
