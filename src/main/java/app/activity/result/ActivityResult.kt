/*
 * Carries an activity's result code and optional data Intent, writing them to a Parcel as the
 * code, then a presence flag, then the Intent only when present.
 */
package app.activity.result

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

/**
 * Result of an activity: its result code and optional data intent.
 */
@SuppressLint("BanParcelableUsage")
public class ActivityResult(
    public val data: Intent?,
    public val resultCode: Int
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "ActivityResult{" +
            "resultCode=" + when (resultCode) {
            // Known codes print by name, so -1 shows as RESULT_OK; any other code prints as its
            // number.
            Activity.RESULT_OK -> "RESULT_OK"
            Activity.RESULT_CANCELED -> "RESULT_CANCELED"
            else -> resultCode
        } +
            ", data=" + data +
            '}'
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resultCode)
        // The 0/1 flag lets a reader tell whether an Intent follows, since a null Intent writes
        // nothing.
        dest.writeInt(if (data == null) 0 else 1)
        data?.writeToParcel(dest, flags)
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<ActivityResult> = androidx.fragment.app.b_2(5)
    }
}
