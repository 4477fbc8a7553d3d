/*
 * Carries an activity's result code and optional Intent across a Parcel. writeToParcel writes the
 * code, then a 1/0 presence flag, then the Intent when present, and CREATOR reads them back in the
 * same order, so both sides must change together. toString prints RESULT_OK and RESULT_CANCELED by
 * name.
 */
package app.intentresult

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

class ActivityResult(
    val data: Intent?,
    val resultCode: Int,
) : Parcelable {

    override fun describeContents() = 0

    override fun toString(): String {
        val resultCodeString = when (resultCode) {
            Activity.RESULT_OK -> "RESULT_OK"
            Activity.RESULT_CANCELED -> "RESULT_CANCELED"
            else -> resultCode.toString()
        }
        return "ActivityResult{resultCode=$resultCodeString, data=$data}"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resultCode)
        // The flag lets null round-trip. A cancelled result with no data is written as two ints, 0
        // and 0.
        if (data != null) {
            dest.writeInt(1)
            data.writeToParcel(dest, flags)
        } else {
            dest.writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ActivityResult> = object : Parcelable.Creator<ActivityResult> {
            override fun createFromParcel(parcel: Parcel): ActivityResult {
                val resultCode = parcel.readInt()
                var data: Intent? = null
                val dataPresent = parcel.readInt() != 0
                if (dataPresent) {
                    // The Intent is written by its own writeToParcel, with no class header, so it
                    // is read straight through Intent.CREATOR.
                    data = Intent.CREATOR.createFromParcel(parcel)
                }
                return ActivityResult(data, resultCode)
            }

            override fun newArray(size: Int): Array<ActivityResult?> = arrayOfNulls(size)
        }
    }
}
