/*
 * Plain holder for advertisement fields; only uuids is initialised, to an empty list, so the other
 * fields start null or 0 and print that way in toString.
 */
package com.melridor.customizeclass;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ParsedAdvertisement {

	public byte flags;
	public List<UUID> uuids;
	public String serverDataUuid;
	public String serverData;
	public String localName;
	public short manufacturerId;

	public ParsedAdvertisement() {
		uuids = new ArrayList<UUID>();
	}

	@Override
	public String toString() {
		return "ParsedAd{" +
				"flags=" + flags +
				", serverData_uuid=" + serverDataUuid +
				", serverData_data='" + serverData + '\'' +
				", localName='" + localName + '\'' +
				", manufacturer=" + manufacturerId +
				", uuids=" + uuids +
				'}';
	}
}
