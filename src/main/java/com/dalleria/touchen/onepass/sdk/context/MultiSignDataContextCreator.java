/*
 * Rebuilds MultiSignDataContext objects from an Android Parcel by passing the parcel to that
 * class's Parcel constructor, and allocates typed arrays of them.
 */
package com.dalleria.touchen.onepass.sdk.context;

import android.os.Parcel;
import android.os.Parcelable;

class MultiSignDataContextCreator implements Parcelable.Creator<MultiSignDataContext>{

	@Override
	public MultiSignDataContext createFromParcel(Parcel source) {
		return new MultiSignDataContext(source);
	}

	@Override
	public MultiSignDataContext[] newArray(int size) {
		return new MultiSignDataContext[size];
	}
}
