/*
 * Holds one configuration entry: id, nickname and type as plain fields, plus the whole JSON object
 * that screens read their other properties from. BT_app fills the fields from each screen's JSON;
 * a new item has empty strings, index 0 and an empty JSON object.
 */
package com.braronex;

import org.json.JSONObject;

//One item of the app's configuration: a screen, or a row of a screen, with its JSON data.
public class BT_item {
    private String itemId = "";
    private String itemNickname = "";
    private String itemType = "";
    private int itemIndex = 0;
    private JSONObject jsonObject = new JSONObject();

    public String getItemId() {
        return itemId;
    }
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
    public String getItemNickname() {
        return itemNickname;
    }
    public void setItemNickname(String itemNickname) {
        this.itemNickname = itemNickname;
    }
    public String getItemType() {
        return itemType;
    }
    public void setItemType(String itemType) {
        this.itemType = itemType;
    }
    public int getItemIndex() {
        return itemIndex;
    }
    public JSONObject getJsonObject() {
        return jsonObject;
    }
    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
