package app.activity.result

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

/**
 * Request for an intent sender.
 */
public class IntentSenderRequest(
    /** The intent sender. */
    public val intentSender: IntentSender,
    /**
     * The optional, additional, intent that may be enclosed along with
     * the IntentSender.
     */
    public val fillInIntent: Intent?,
    /** The bits of information that are valid in the given `fillInIntent`. */
    public val flagsValues: Int,
    /** Mask of bits that can be modified by the given [fillInIntent]. */
    public val flagsMask: Int
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Field order here must match the order CREATOR reads them back.
        dest.writeParcelable(intentSender, flags)
        // A null fill-in intent is written as a null parcelable and read back as null.
        dest.writeParcelable(fillInIntent, flags)
        // Flag values and mask are written as plain ints after both parcelables.
        dest.writeInt(flagsValues)
        dest.writeInt(flagsMask)
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<IntentSenderRequest> = androidx.fragment.app.b_2(6)
    }
}
