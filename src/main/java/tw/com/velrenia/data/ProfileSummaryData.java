package tw.com.velrenia.data;

/**
 * The profile summary that the profile JSON parses into; "goose" holds the account's names.
 */
public class ProfileSummaryData {
	/**
	 * Null until assigned.
	 */
	public Goose goose;

	public static class Goose {
		public String username;
	}
}
