/*
 * Holds the library's current sort order and per-column filter values, and turns them into SQL
 * fragments. getSQL builds a string of " AND ..." clauses, one for each non-null filter array,
 * meant to be appended after an existing WHERE condition. One column can be left out so its own
 * values can be counted against the other filters. orderBy stores one entry of ORDER_BY, and the
 * getters split it into a column or an index. The class is Serializable and every field is a
 * String or String array.
 */
package com.elrelia.component.library;

import java.io.Serializable;

public class LibraryFilter implements Serializable{
    public static final String ORDER_DATE="date";
    public static final String ORDER_CAMERA="UPPER(camera)";
    public static final String ORDER_ISO="iso";
    public static final String ORDER_NAME="UPPER(name)";
    public static final String ORDER_RATING="rating";

    public static final String ORDER_DESC="DESC";
    /**
     * Each column appears twice, descending first, so even indexes sort descending and odd ones
     * ascending; index 0, newest date first, is the default.
     */
    public static final String[] ORDER_BY={
            ORDER_DATE+" "+ORDER_DESC,
            ORDER_DATE,
            ORDER_CAMERA+" "+ORDER_DESC,
            ORDER_CAMERA,
            ORDER_ISO+" "+ORDER_DESC,
            ORDER_ISO,
            ORDER_RATING+" "+ORDER_DESC,
            ORDER_RATING,
            ORDER_NAME+" "+ORDER_DESC,
            ORDER_NAME
    };

    public String orderBy=ORDER_BY[0];
    /**
     * A null array means no filter on that column and adds no clause. Values inside one array are
     * ORed together, except keywords, which are ANDed.
     */
    public String[] date;
    public String[] camera;
    public String[] iso;
    public String[] rating;
    public String[] label;
    public String[] folder;
    public String[] keyword;
    public String[] fileType;

    public String[] exposureTime;
    public String[] aperture;

    /**
     * Wraps all values of one column in a single " AND (...)" group. For example, camera {"A","B"}
     * gives " AND (camera = 'A' OR camera = 'B')". A null array yields " AND 1", which matches
     * every row.
     */
    private String getSQL(String[] data,String columnName){
        String where=" AND (";
        if(data==null){
            where=" AND 1";
        }else {
            int i = 0;
            for (String v:data) {
                if (i > 0) {
                    // Keywords join with AND, so a picture must carry every selected keyword
                    // rather than any one of them.
                    if(columnName.equals("keyword"))
                        where += " AND ";
                    else
                        where += " OR ";
                }
                if (columnName.equals("date")){
                    // Single quotes are doubled for SQL, and a non-empty date value becomes a
                    // prefix match: "X" turns into LIKE 'X%'. An empty value stays an exact LIKE
                    // ''.
                    String d=v.replace("'", "''");
                    if(!d.isEmpty())
                        d +="%";
                    where += columnName + " LIKE '" + d + "'";
                }else if(columnName.equals("aperture")){
                    where += "abs("+columnName + "-" + v+")<0.01";
                }
                else if(columnName.equals("keyword"))
                {
                    // A null keyword entry selects pictures that have no row in libraryKeywords at
                    // all.
                    if(v==null){
                        where += "path NOT IN (SELECT path FROM libraryKeywords)";
                    }else
                        where += "path IN (SELECT path FROM libraryKeywords WHERE keyword = '" + v.replace("'", "''") + "')";
                }
                else
                    where += columnName + " = '" + String.valueOf(v).replace("'", "''") + "'";
                i++;
            }
            where += ")";
        }
        return where;
    }
    /**
     * ignoreColumn is dereferenced whenever any filter array is set, so pass "" rather than null
     * to keep every filter. The result is "" when no filter is set; otherwise it starts with " AND
     * ".
     */
    public String getSQL(String ignoreColumn){
        String where="";
        if(date!=null&&!ignoreColumn.equals("date")){
            where+=getSQL(date,"date");
        }
        if(camera!=null&&!ignoreColumn.equals("camera")){
            where+=getSQL(camera,"camera");
        }
        if(iso!=null&&!ignoreColumn.equals("iso")){
            where+=getSQL(iso,"iso");
        }
        if(rating!=null&&!ignoreColumn.equals("rating")){
            where+=getSQL(rating,"rating");
        }
        if(label!=null&&!ignoreColumn.equals("label")){
            where+=getSQL(label,"label");
        }
        if(folder!=null&&!ignoreColumn.equals("folder")){
            where+=getSQL(folder,"folder");
        }
        if(keyword!=null&&!ignoreColumn.equals("keyword")){
            where+=getSQL(keyword,"keyword");
        }
        if(fileType!=null&&!ignoreColumn.equals("fileType")){
            where+=getSQL(fileType,"fileType");
        }
        if(exposureTime!=null&&!ignoreColumn.equals("exposureTime")){
            where+=getSQL(exposureTime,"exposureTime");
        }
        if(aperture!=null&&!ignoreColumn.equals("aperture")){
            where+=getSQL(aperture,"aperture");
        }

        return where;
    }

    public String getOrderByColumn(){
        // Drops the direction suffix: "UPPER(camera) DESC" gives "UPPER(camera)".
        return orderBy.split(" ")[0];
    }
    /**
     * Returns the ORDER_BY index of orderBy: "iso" gives 5. If orderBy matches no entry, the loop
     * runs out and the result is ORDER_BY.length, which is 10.
     */
    public int getOrderByColumnId(){
        int i=0;
        for(String o:ORDER_BY){
            if(o.equals(orderBy)){
                break;
            }
            i++;
        }
        return i;
    }
    public boolean hasChanges() {
        // Any sort order other than the default, or any non-null filter array, counts as a change.
        return !orderBy.equals(ORDER_BY[0]) || !getSQL("").equals("");
    }
}
