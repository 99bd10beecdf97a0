package com.dalsaLix.model.common.deeplink

import android.os.Parcel
import android.os.Parcelable

sealed class DeepLinkParams {

    sealed class ToDoParams : DeepLinkParams(), Parcelable {

        data class Folder(
            val id: String,
            val isJoined: Boolean = false,
        ) : ToDoParams(), Parcelable {

            /**
             * Writes id, then isJoined as 1 or 0; createFromParcel must read in exactly this
             * order, so Folder("a", true) round-trips as "a", 1.
             */
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(id)
                parcel.writeInt(if (isJoined) 1 else 0)
            }

            override fun describeContents(): Int = 0

            /**
             * A companion named CREATOR becomes the static CREATOR field on Folder, which is where
             * the Parcelable framework looks for it.
             */
            companion object CREATOR : Parcelable.Creator<Folder> {
                override fun createFromParcel(parcel: Parcel): Folder {
                    // Any nonzero int reads back as true, and a null string throws at the !!
                    // instead of producing a Folder.
                    return Folder(parcel.readString()!!, parcel.readInt() != 0)
                }

                override fun newArray(size: Int): Array<Folder?> {
                    return arrayOfNulls(size)
                }
            }

        }

        object Root : ToDoParams() {

            override fun writeToParcel(dest: Parcel, flags: Int) {
                // Writes a placeholder so that the creator has a value to consume, keeping the
                // parcel position in step between writing and reading.
                dest.writeInt(1)
            }

            override fun describeContents() = 0

            @JvmField
            val CREATOR = object : Parcelable.Creator<Root> {
                override fun createFromParcel(source: Parcel) =
                    source.readInt().let { Root }

                override fun newArray(size: Int) =
                    arrayOfNulls<Root>(size)
            }
        }

        object FoldersSettings : ToDoParams() {

            override fun writeToParcel(dest: Parcel, flags: Int) {
                // Uses the same placeholder-int scheme as Root.
                dest.writeInt(1)
            }

            override fun describeContents() = 0

            @JvmField
            val CREATOR = object : Parcelable.Creator<FoldersSettings> {
                override fun createFromParcel(source: Parcel) =
                    source.readInt().let { FoldersSettings }

                override fun newArray(size: Int) =
                    arrayOfNulls<FoldersSettings>(size)
            }
        }

        data class Task(val id: String) : ToDoParams(), Parcelable {

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeString(id)
            }

            override fun describeContents() = 0

            companion object CREATOR : Parcelable.Creator<Task> {
                /**
                 * A null id in the parcel throws NullPointerException at the !!.
                 */
                override fun createFromParcel(source: Parcel) = Task(source.readString()!!)

                override fun newArray(size: Int) = arrayOfNulls<Task>(size)
            }
        }

        data class Reminder(val id: String) : ToDoParams(), Parcelable {

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeString(id)
            }

            override fun describeContents() = 0

            companion object CREATOR : Parcelable.Creator<Reminder> {
                /**
                 * Like Task, this rebuilds from the single id string.
                 */
                override fun createFromParcel(source: Parcel) = Reminder(source.readString()!!)

                override fun newArray(size: Int) = arrayOfNulls<Reminder>(size)
            }
        }
    }

    /**
     * Each credits case is a stateless singleton that uses the Root scheme: it writes one int and
     * its creator returns the object itself.
     */
    sealed class AiChatCredits : DeepLinkParams(), Parcelable {
        object Purchase : AiChatCredits() {

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeInt(1)
            }

            override fun describeContents() = 0

            @JvmField
            val CREATOR = object : Parcelable.Creator<Purchase> {
                override fun createFromParcel(source: Parcel) =
                    source.readInt().let { Purchase }

                override fun newArray(size: Int) =
                    arrayOfNulls<Purchase>(size)
            }
        }

        object Free : AiChatCredits() {

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeInt(1)
            }

            override fun describeContents() = 0

            @JvmField
            val CREATOR = object : Parcelable.Creator<Free> {
                override fun createFromParcel(parcel: Parcel) =
                    parcel.readInt().let { Free }

                override fun newArray(size: Int) =
                    arrayOfNulls<Free>(size)
            }
        }

        object Economy : AiChatCredits() {

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeInt(1)
            }

            override fun describeContents() = 0

            @JvmField
            val CREATOR = object : Parcelable.Creator<Economy> {
                override fun createFromParcel(parcel: Parcel) =
                    parcel.readInt().let { Economy }

                override fun newArray(size: Int) =
                    arrayOfNulls<Economy>(size)
            }
        }
    }

}
