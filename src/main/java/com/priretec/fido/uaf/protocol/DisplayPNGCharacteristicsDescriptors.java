/*
 * Wraps an array of DisplayPNGCharacteristicsDescriptor so it can be read from and written to a
 * bare JSON array with the shared Gson instance, with no enclosing object or field name.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.google.gson.Gson;

public class DisplayPNGCharacteristicsDescriptors {

	private DisplayPNGCharacteristicsDescriptor[] displayPNGCharacteristicsDescriptors;

	/**
	 * Static factory that parses the JSON array and returns a new wrapper holding it; for example,
	 * an input of [{...},{...}] yields a two-element array.
	 */
	public static DisplayPNGCharacteristicsDescriptors fromJson(String json) {
		Gson gson = GsonHolder.GSON;

		DisplayPNGCharacteristicsDescriptor[] descriptors = gson.fromJson(json, DisplayPNGCharacteristicsDescriptor[].class);
		DisplayPNGCharacteristicsDescriptors displayPNGCharacteristicsDescriptors = new DisplayPNGCharacteristicsDescriptors();
		displayPNGCharacteristicsDescriptors.setDisplayPNGCharacteristicsDescriptors(descriptors);

		return displayPNGCharacteristicsDescriptors;
	}

	public String toJson() {
		return GsonHolder.GSON.toJson(displayPNGCharacteristicsDescriptors);
	}

	public DisplayPNGCharacteristicsDescriptor[] getDisplayPNGCharacteristicsDescriptors() {
		return displayPNGCharacteristicsDescriptors;
	}

	public void setDisplayPNGCharacteristicsDescriptors(
			DisplayPNGCharacteristicsDescriptor[] displayPNGCharacteristicsDescriptors) {
		this.displayPNGCharacteristicsDescriptors = displayPNGCharacteristicsDescriptors;
	}

}
