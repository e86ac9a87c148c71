/*
 * Holds one lesson row with value equality, a readable toString and Parcelable support. equals and
 * hashCode cover all fourteen properties, so two instances match only when every field matches.
 * writeToParcel and CREATOR.createFromParcel rely on the same field order and types, because the
 * parcel stores values without names.
 */
package com.dorderex.timetable.data.model

import android.os.Parcel
import android.os.Parcelable

/**
 * id is the only nullable property. The other strings are declared non-null.
 */
class Lesson(
        override val rowId: Long,
        override val id: String?,
        val timetableId: String,
        val subject: String,
        val abbreviation: String,
        val color: Int,
        val week: Int,
        val day: Int,
        val lesson: Int,
        val start: Int,
        val end: Int,
        val room: String,
        val type: String,
        val teacher: String
) : Item() {

    /**
     * Every field takes part, so a selection compares equal to a model rebuilt from a cursor only
     * when nothing changed.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Lesson) return false

        if (rowId != other.rowId) return false
        if (id != other.id) return false
        if (timetableId != other.timetableId) return false
        if (subject != other.subject) return false
        if (abbreviation != other.abbreviation) return false
        if (color != other.color) return false
        if (week != other.week) return false
        if (day != other.day) return false
        if (lesson != other.lesson) return false
        if (start != other.start) return false
        if (end != other.end) return false
        if (room != other.room) return false
        if (type != other.type) return false
        if (teacher != other.teacher) return false

        return true
    }

    override fun hashCode(): Int {
        var result = rowId.hashCode()
        // A null id adds 0, so the hash is still defined for a lesson without an id.
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + timetableId.hashCode()
        result = 31 * result + subject.hashCode()
        result = 31 * result + abbreviation.hashCode()
        // Int properties go in as their own value. For example, if result is 2 before this line
        // and color is 5, the new result is 31 * 2 + 5 = 67.
        result = 31 * result + color
        result = 31 * result + week
        result = 31 * result + day
        result = 31 * result + lesson
        result = 31 * result + start
        result = 31 * result + end
        result = 31 * result + room.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + teacher.hashCode()
        return result
    }

    override fun toString(): String {
        return "Lesson(rowId=$rowId, id=$id, timetableId=$timetableId, subject=$subject, " +
                "abbreviation=$abbreviation, color=$color, week=$week, day=$day, lesson=$lesson, " +
                "start=$start, end=$end, room=$room, type=$type, teacher=$teacher)"
    }

    /**
     * Nothing special such as a file descriptor is written, so the contents flag is 0.
     */
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order is long, four strings, six ints, three strings. createFromParcel reads
        // in the same order, so a property added or moved here must change there too.
        dest.writeLong(rowId)
        // writeString accepts null, which is how a missing id crosses the parcel.
        dest.writeString(id)
        dest.writeString(timetableId)
        dest.writeString(subject)
        dest.writeString(abbreviation)
        dest.writeInt(color)
        dest.writeInt(week)
        dest.writeInt(day)
        dest.writeInt(lesson)
        dest.writeInt(start)
        dest.writeInt(end)
        dest.writeString(room)
        dest.writeString(type)
        dest.writeString(teacher)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field, the form that Parcelable lookup
         * expects.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Lesson> = object : Parcelable.Creator<Lesson> {
            // Each read matches the corresponding write in writeToParcel. Swapping two reads of
            // the same type would silently put values into the wrong properties.
            override fun createFromParcel(source: Parcel) = Lesson(
                    source.readLong(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readString(),
                    source.readString(),
                    source.readString()
            )
            // The array is filled with nulls, and the caller fills it.
            override fun newArray(size: Int): Array<Lesson?> = arrayOfNulls(size)
        }
    }
}
