/*
 * Carries an IntentSender, an optional fill-in Intent and two flag ints across a Parcel.
 * writeParcelable stores each object with its class, so a null sender or Intent round-trips.
 * CREATOR must read fields in exactly the order they are written.
 */
package app.intentresult

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

class IntentSenderRequest(
    val intentSender: IntentSender?,
    val fillInIntent: Intent?,
    val flagsMask: Int,
    val flagsValues: Int,
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(intentSender, flags)
        dest.writeParcelable(fillInIntent, flags)
        dest.writeInt(flagsMask)
        dest.writeInt(flagsValues)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IntentSenderRequest> = object : Parcelable.Creator<IntentSenderRequest> {
            override fun createFromParcel(source: Parcel): IntentSenderRequest {
                // Named arguments are evaluated in source order, which matches the write order:
                // sender, Intent, mask, then values.
                return IntentSenderRequest(
                    intentSender = source.readParcelable(IntentSender::class.java.classLoader),
                    fillInIntent = source.readParcelable(Intent::class.java.classLoader),
                    flagsMask = source.readInt(),
                    flagsValues = source.readInt(),
                )
            }

            override fun newArray(size: Int): Array<IntentSenderRequest?> = arrayOfNulls(size)
        }
    }
}
