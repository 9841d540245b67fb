/*
 * Holds one advertisement entry parsed by Gson: an id, a type, a landing page address and a
 * graphic reference, each mapped to a capitalised JSON key. The numeric fields are boxed, so a key
 * missing from the JSON leaves the field null rather than zero.
 */
package com.drarivio.wallpaper.home.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Advertisement implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable after class changes that leave
     * this value alone.
     */
    private static final long serialVersionUID = -8444566120878417424L;

    @SerializedName("ID")
    @Expose
    private Integer iD;

    @SerializedName("Type")
    @Expose
    private Integer type;

    @SerializedName("LandingPageUrl")
    @Expose
    private String landingPageUrl;

    @SerializedName("Graphic")
    @Expose
    private String graphic;

    /**
     *
     * @return
     * The iD
     */
    public Integer getID() {
        return iD;
    }

    /**
     *
     * @param iD
     * The ID
     */
    public void setID(Integer iD) {
        this.iD = iD;
    }

    /**
     *
     * @return
     * The type
     */
    public Integer getType() {
        return type;
    }

    /**
     *
     * @param type
     * The Type
     */
    public void setType(Integer type) {
        this.type = type;
    }

    /**
     *
     * @return
     * The landingPageUrl
     */
    public String getLandingPageUrl() {
        return landingPageUrl;
    }

    /**
     *
     * @param landingPageUrl
     * The LandingPageUrl
     */
    public void setLandingPageUrl(String landingPageUrl) {
        this.landingPageUrl = landingPageUrl;
    }

    /**
     *
     * @return
     * The graphic
     */
    public String getGraphic() {
        return graphic;
    }

    /**
     *
     * @param graphic
     * The Graphic
     */
    public void setGraphic(String graphic) {
        this.graphic = graphic;
    }

}
