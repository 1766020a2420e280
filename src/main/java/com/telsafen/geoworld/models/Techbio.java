/*
 * Holds one background entry (education, work experience, award or language) read by Gson, and
 * builds display strings from it. techbioType chooses which fields getTitle and getSubtitle join.
 * Dates go through verboseDate, which uses getMonthName, and the three language-level getters pass
 * raw values through capitalize.
 */
package com.telsafen.geoworld.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import org.joda.time.DateTime;

public class Techbio implements Serializable{

    /**
     * Without forCard the plain title is returned. For a card, education shows type with " or
     * equivalent" appended unless type is exactly "Other" (a null type throws). Work gives where
     * plus a range such as "X : Mar 2015 - Present" when to is null. Awards give title and
     * organization, and LANGUAGE or a null techbioType gives title.
     */
    public String getTitle(boolean forCard) {
        return forCard?(
                techbioType == TechbioType.EDUCATIONAL_BACKGROUND?(
                   type.equals("Other")?type:type+" or equivalent"
                        ):(
                    techbioType == TechbioType.WORK_EXPERIENCE?(
                        where + " : " + verboseDate(from) + " - " + verboseDate(to)
                            ):(
                        techbioType == TechbioType.AWARD?(
                            title + " - " + organization
                                ):(
                            title
                                )
                            )
            )):(title);
    }

    /**
     * Education joins title, where and the from-to range with " - "; work gives jobTitle; awards
     * and every other kind give year as text, so an unset year shows "0".
     */
    public String getSubtitle() {
        return (
                techbioType == TechbioType.EDUCATIONAL_BACKGROUND?(
                        title + " - " + where + " - " + verboseDate(from)+" - "+verboseDate(to)
                        ):(
                        techbioType == TechbioType.WORK_EXPERIENCE?(
                                jobTitle
                                ):(
                                techbioType == TechbioType.AWARD?(
                                        ""+year
                                        ):(
                                        ""+year
                                        )
                        )
                )
        );
    }

    public String getDescription() {
        return description;
    }

    /**
     * With limit, a description of 100 or more characters keeps its first 99 and gains " ...", so
     * 150 characters become 99 plus 4 = 103. Shorter text is returned whole. A null description
     * throws only when limit is true.
     */
    public String getDescription(boolean limit) {
        return limit?(
                description.length()<100?(description):(
                        description.substring(0,99)+" ..."
                        )
        ):(
                description
        );
    }

    /**
     * Takes a zero-based index, 0 for Jan through 11 for Dec; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getMonthName(int monthOfYear) {
        String []monthNames={
                "Jan","Feb","Mar","Apr",
                "May","Jun","Jul","Aug",
                "Sep","Oct","Nov","Dec"
        };

        return monthNames[monthOfYear];
    }

    public enum TechbioType{
        EDUCATIONAL_BACKGROUND,
        WORK_EXPERIENCE,
        AWARD,
        LANGUAGE
    }

    /**
     * Picks the branch in getTitle and getSubtitle; null falls through to the same default
     * branches as LANGUAGE.
     */
    private TechbioType techbioType;

    public int getId() {
        return id;
    }

    private int id;

   private String authors;
    private String doi;
    private String href;
    private String type;
    private String where;
    private String title;
   private String description;
   private Date from;
   private Date to;

    private String organization;
   /**
    * Gson maps these snake_case JSON keys onto the camelCase fields.
    */
   @SerializedName("job_title")
   private String jobTitle;
   private int year;

   private int citations;
   private String language;
    @SerializedName("spoken_level")
    private String spokenLevel;
    @SerializedName("written_level")
    private String writtenLevel;
    @SerializedName("read_level")
    private String readLevel;

    public void setTechbioType(TechbioType techbioType) {
       this.techbioType = techbioType;
   }

    public TechbioType getTechbioType() {
        return techbioType;
    }

    public String getAuthors() {
        return authors;
    }

    public String getDoi() {
        return doi;
    }

    public String getHref() {
        return href;
    }

    public String getType() {
        return type;
    }

    public String getWhere() {
        return where;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public int getYear() {
        return year;
    }

    // Formats as "Mon yyyy", or "Present" for an open-ended date
    private String verboseDate(Date date) {
        if(date==null){
            return "Present";
        }
        // Joda months run 1 to 12, hence the minus one: a March 2015 date gives 3, index 2, "Mar
        // 2015". Month and year are read in the default time zone.
        DateTime dateTime=new DateTime(date);
        return getMonthName(dateTime.getMonthOfYear()-1)+" "+dateTime.getYear();
    }

    public String getOrganization() {
        return organization;
    }

    public String getLanguage() {
        return language;
    }

    public String getReadLevel() {
        return capitalize(readLevel);
    }

    /**
     * Only the first character is upper-cased, so "fluent" becomes "Fluent". An empty or null
     * level throws, so the level getters need a non-empty value.
     */
    private String capitalize(String levelInEnglish) {
        return Character.toUpperCase(levelInEnglish.charAt(0))+levelInEnglish.substring(1);
    }

    public String getSpokenLevel() {
        return capitalize(spokenLevel);
    }

    public String getWrittenLevel() {
        return capitalize(writtenLevel);
    }
}
