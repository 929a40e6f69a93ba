/*
 * Builds one day's calories by kind from a stored JSON report. fromJSON fills the seven Items of a
 * single Breakdown, and callers read them through the getters. Only fromJSON sets an Item's value,
 * so a summary made with new has every kind at 0.
 */
package com.melridor.run.general.model;

import org.json.JSONObject;

/** One day's calories by kind of movement (walk, extra walk, run and four other kinds). */
public class DailySummary {
	private final Breakdown breakdown = new Breakdown();

	public Breakdown getBreakdown() {
		return breakdown;
	}

	/** Reads a stored daily report: {"breakdown": {"walk": {"value": n}, ...}}; missing kinds are 0. */
	public static DailySummary fromJSON(JSONObject json) {
		DailySummary summary = new DailySummary();
		JSONObject b = json.optJSONObject("breakdown");
		// With no breakdown object, every kind stays 0.
		if (b != null) {
			Breakdown d = summary.breakdown;
			// Each pair joins a JSON key to the Item it fills. The Items are the Breakdown's own
			// final fields, so writing through kind[1] changes this summary.
			for (Object[] kind : new Object[][] { { "walk", d.walk }, { "walkExtra", d.walkExtra }, { "run", d.run },
					{ "other", d.other }, { "otherSecond", d.otherSecond }, { "otherThird", d.otherThird },
					{ "otherFourth", d.otherFourth } }) {
				JSONObject item = b.optJSONObject((String) kind[0]);
				// optInt gives 0 when value is absent or not a number, so {"run": {}} leaves run
				// at 0. A kind missing from breakdown also stays 0.
				if (item != null) ((Item) kind[1]).value = item.optInt("value");
			}
		}
		return summary;
	}

	public static class Breakdown {
		private final Item walk = new Item();
		private final Item walkExtra = new Item();
		private final Item run = new Item();
		private final Item other = new Item();
		private final Item otherSecond = new Item();
		private final Item otherThird = new Item();
		private final Item otherFourth = new Item();

		public Item getWalk() { return walk; }
		public Item getWalkExtra() { return walkExtra; }
		public Item getRun() { return run; }
		public Item getOther() { return other; }
		public Item getOtherSecond() { return otherSecond; }
		public Item getOtherThird() { return otherThird; }
		public Item getOtherFourth() { return otherFourth; }
	}

	public static class Item {
		private int value;

		public int getValue() {
			return value;
		}
	}
}
