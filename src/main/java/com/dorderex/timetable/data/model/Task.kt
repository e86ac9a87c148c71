/*
 * Holds one task of a timetable: its type, name, date, subject, colour, custom type, notes and a
 * done flag. Instances are never changed in place. Instead, copy builds a new Task with the chosen
 * fields replaced, and withDone uses it to set completion. equals, hashCode and the parcel methods
 * cover all eleven fields, and done is stored in a Parcel as the Int 1 or 0.
 */
package com.dorderex.timetable.data.model

import android.os.Parcel
import android.os.Parcelable

class Task(
        override val rowId: Long,
        override val id: String?,
        val timetableId: String,
        val type: Int,
        val name: String,
        val date: Long,
        val done: Boolean,
        val subject: String,
        val color: Int,
        val customType: String,
        val notes: String
) : Item() {

    /**
     * Returns a new Task rather than changing this one: for a task whose done is false,
     * withDone(true) gives a copy that is identical except that done is true.
     */
    fun withDone(done: Boolean) = copy(done = done)

    /**
     * Works like a data class copy, where each parameter defaults to the current value, so
     * copy(name = "x") changes only the name and keeps the other ten fields.
     */
    fun copy(
            rowId: Long = this.rowId,
            id: String? = this.id,
            timetableId: String = this.timetableId,
            type: Int = this.type,
            name: String = this.name,
            date: Long = this.date,
            done: Boolean = this.done,
            subject: String = this.subject,
            color: Int = this.color,
            customType: String = this.customType,
            notes: String = this.notes
    ): Task = Task(rowId, id, timetableId, type, name, date, done, subject, color, customType, notes)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Task) return false

        if (rowId != other.rowId) return false
        if (id != other.id) return false
        if (timetableId != other.timetableId) return false
        if (type != other.type) return false
        if (name != other.name) return false
        if (date != other.date) return false
        if (done != other.done) return false
        if (subject != other.subject) return false
        if (color != other.color) return false
        if (customType != other.customType) return false
        if (notes != other.notes) return false

        return true
    }

    override fun hashCode(): Int {
        var result = rowId.hashCode()
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + timetableId.hashCode()
        result = 31 * result + type
        result = 31 * result + name.hashCode()
        result = 31 * result + date.hashCode()
        // The Boolean is turned into 1 or 0 so it can be folded into the Int result, matching how
        // writeToParcel encodes the same flag.
        result = 31 * result + (if (done) 1 else 0)
        result = 31 * result + subject.hashCode()
        result = 31 * result + color
        result = 31 * result + customType.hashCode()
        result = 31 * result + notes.hashCode()
        return result
    }

    override fun toString(): String {
        return "Task(rowId=$rowId, id=$id, timetableId=$timetableId, type=$type, name=$name, date=$date, " +
                "done=$done, subject=$subject, color=$color, customType=$customType, notes=$notes)"
    }

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(rowId)
        dest.writeString(id)
        dest.writeString(timetableId)
        dest.writeInt(type)
        dest.writeString(name)
        dest.writeLong(date)
        // Done is written as the Int 1 or 0, and createFromParcel turns any non-zero value back
        // into true.
        dest.writeInt(if (done) 1 else 0)
        dest.writeString(subject)
        dest.writeInt(color)
        dest.writeString(customType)
        dest.writeString(notes)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Task> = object : Parcelable.Creator<Task> {
            // Reads must follow writeToParcel's order exactly: a long, two strings, an Int, a
            // string, a long, the Int flag, a string, an Int, then two strings.
            override fun createFromParcel(source: Parcel) = Task(
                    source.readLong(),
                    source.readString(),
                    source.readString(),
                    source.readInt(),
                    source.readString(),
                    source.readLong(),
                    source.readInt() != 0,
                    source.readString(),
                    source.readInt(),
                    source.readString(),
                    source.readString()
            )
            override fun newArray(size: Int): Array<Task?> = arrayOfNulls(size)
        }
    }
}
