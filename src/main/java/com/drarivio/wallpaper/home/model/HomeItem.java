/*
 * Holds one home feed entry parsed by Gson. Its integer type decides which row layout HomeAdapter
 * uses and which of the three payloads (campaign, message or poll) is read for it. The int
 * constants and the HomeItemTypes enum carry the same four values. The id and type are primitives,
 * so missing keys read as 0, and a missing type makes the entry a DEFAULT row.
 */
package com.drarivio.wallpaper.home.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HomeItem implements Serializable {
    private static final long serialVersionUID = -5227754905432287755L;

    /**
     * This id also serves as the adapter's row id and as the key that HomeAdapter.getItemByID
     * matches.
     */
    @SerializedName("ID")
    @Expose
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The adapter switches on these constants, and its view-type count of 4 requires them to stay
     * 0 to 3.
     */
    public static final int DEFAULT = 0;
    public static final int CAMPAIGN = 1;
    public static final int MESSAGE = 2;
    public static final int POLL = 3;

    /**
     * The enum values mirror the int constants above, so the two sets must be changed together.
     */
    public enum HomeItemTypes {
        DEFAULT(0),
        CAMPAIGN(1),
        MESSAGE(2),
        POLL(3);

        public int value;

        HomeItemTypes(int value) {
            this.value = value;
        }
    }

    @SerializedName("Type")
    @Expose
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @SerializedName("Date")
    @Expose
    private String date;

    @SerializedName("Title")
    @Expose
    private String title;

    /**
     * The adapter reads only the payload that matches the type: campaign for 1, message for 2 and
     * poll for 3. The payloads for other types may be null without harm.
     */
    @SerializedName("Campaign")
    @Expose
    private CampaignParams campaign;

    @SerializedName("Message")
    @Expose
    private MessageParams message;

    @SerializedName("Poll")
    @Expose
    private PollParams poll;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public CampaignParams getCampaign() {
        return campaign;
    }

    public void setCampaign(CampaignParams campaign) {
        this.campaign = campaign;
    }

    public MessageParams getMessage() {
        return message;
    }

    public void setMessage(MessageParams message) {
        this.message = message;
    }

    public PollParams getPoll() {
        return poll;
    }

    public void setPoll(PollParams poll) {
        this.poll = poll;
    }
}
