// Stand-in for a shrunk class of an outside library: a Parcelable request.
package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Lacks the static CREATOR field that Android's Parcelable contract requires, so a parcel holding
 * it cannot be read back.
 */
public final class w_2 implements Parcelable {
    public final int value;

    public w_2(int value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
    }
}
