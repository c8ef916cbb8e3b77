/*
 * Converts a ColumnScrollState to and from an Android Parcel. writeToParcel stores the item id as
 * a long and then the offset as an int, and CREATOR reads them back in that same order to rebuild
 * the object.
 */
package it.tallarel.android.fenix2.columns.view;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

final class PaperParcelColumnScrollState {
  private PaperParcelColumnScrollState() {}

  @NonNull
  static final Parcelable.Creator<ColumnScrollState> CREATOR
      = new Parcelable.Creator<ColumnScrollState>() {
    @Override
    public ColumnScrollState createFromParcel(Parcel source) {
      // The read order must mirror writeToParcel: the long comes first, then the int.
      long scrollItemId = source.readLong();
      int scrollOffset = source.readInt();
      ColumnScrollState data = new ColumnScrollState(scrollItemId, scrollOffset);
      return data;
    }

    @Override
    public ColumnScrollState[] newArray(int size) {
      return new ColumnScrollState[size];
    }
  };

  static void writeToParcel(@NonNull ColumnScrollState data, @NonNull Parcel dest, int flags) {
    dest.writeLong(data.getScrollItemId());
    dest.writeInt(data.getScrollOffset());
  }
}
