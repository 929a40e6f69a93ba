// Stand-in for the companion SDK's profile JSON parser, which can't be had.
package lib.json.parser;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.data.ProfileSummaryData;

/** Parses the companion's profile JSON ({"goose": {"username": ...}}) into a ProfileSummaryData. */
public class ProfileJsonParser {
	public Object parse(String json) {
		ProfileSummaryData data = new ProfileSummaryData();
		data.goose = new ProfileSummaryData.Goose();
		try {
			JSONObject goose = json == null ? null : new JSONObject(json).optJSONObject("goose");
			if (goose != null) data.goose.username = goose.optString("username");
		} catch (JSONException e) {
		}
		return data;
	}
}
