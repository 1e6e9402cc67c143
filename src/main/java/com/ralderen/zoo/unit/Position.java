/*
 * An immutable board cell that is compared by row and column and can be sent through a Parcel or
 * Java serialization.
 */
package com.ralderen.zoo.unit;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A board cell given by row and column, compared by value.
 */
public class Position implements Parcelable, Serializable {

    private final int row;
    private final int column;

    public Position(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Position && ((Position) o).row == row && ((Position) o).column == column;
    }

    @Override
    public int hashCode() {
        // For example, (1, 2) gives 33. Equal positions always hash alike, and collisions such as
        // (0, 31) and (1, 0) both giving 31 are allowed.
        return 31 * row + column;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Row is written first; createFromParcel reads in this same order.
        dest.writeInt(row);
        dest.writeInt(column);
    }

    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readInt becomes the row.
            return new Position(in.readInt(), in.readInt());
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };
}
