/*
 * Holds one entry of gid, a drug name with its description, chemical name and dosage form, plus
 * commit, delete and modify flags, and converts it to and from a flat JSON object whose keys match
 * the field names. Only primaryKey and the drug name have setters; the other fields change only
 * through fromJSONObject.
 */
package com.melridor.health;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityType {
    private long primaryKey;

    private int gid = 0;
    private String drugName = "";
    private String drugDescription = "";
    private String chemicalName = "";
    private String dosageForm = "";
    private boolean isCommit = false;
    private boolean isDelete = false;
    private boolean isModify = false;

    public ActivityType() {

    }

    /**
     * Each value is a string, int, long or boolean under a fixed key, so put does not throw here;
     * the empty catch only satisfies the checked exception.
     */
    public String toJSONString() {
        JSONObject js = new JSONObject();
        try {
            js.put("primaryKey", primaryKey);
            js.put("gid", this.gid);
            js.put("drugName", this.drugName);
            js.put("drugDescription", this.drugDescription);
            js.put("chemicalName", this.chemicalName);
            js.put("dosageForm", this.dosageForm);
            js.put("isCommit", isCommit);
            js.put("isDelete", isDelete);
            js.put("isModify", this.isModify);
        } catch (JSONException e) {
        }
        return js.toString();
    }

    /**
     * Missing keys read as 0, empty string or false, so every field is overwritten, never left at
     * its old value.
     */
    public void fromJSONObject (JSONObject js) {
        this.primaryKey = js.optLong("primaryKey");
        this.gid = js.optInt("gid");
        this.drugName = js.optString("drugName");
        this.drugDescription = js.optString("drugDescription");
        this.chemicalName = js.optString("chemicalName");
        this.dosageForm = js.optString("dosageForm");
        this.isCommit = js.optBoolean("isCommit");
        this.isDelete = js.optBoolean("isDelete");
        this.isModify = js.optBoolean("isModify");
    }

    public void setPrimaryKey(long primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getDrugName() {
        return drugName;
    }

    public void setDrugName(String drugName) {
        this.drugName = drugName;
    }
}
