/*
 * Packs a TwitterList into a Parcel and unpacks it. The layout is two longs, id then account id,
 * followed by the name and description strings, and CREATOR reads them back in exactly the order
 * writeToParcel writes them.
 */
package it.tallarel.android.fenix2.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import paperparcel.internal.StaticAdapters;

final class PaperParcelTwitterList {
  private PaperParcelTwitterList() {}

  @NonNull
  static final Parcelable.Creator<TwitterList> CREATOR
      = new Parcelable.Creator<TwitterList>() {
    @Override
    public TwitterList createFromParcel(Parcel source) {
      // The two longs look the same in the Parcel, so only their position keeps id and accountId
      // apart.
      long id = source.readLong();
      long accountId = source.readLong();
      String name = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      String description = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      TwitterList data = new TwitterList(id, accountId, name, description);
      return data;
    }

    @Override
    public TwitterList[] newArray(int size) {
      return new TwitterList[size];
    }
  };

  static void writeToParcel(@NonNull TwitterList data, @NonNull Parcel dest, int flags) {
    dest.writeLong(data.getId());
    dest.writeLong(data.getAccountId());
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getName(), dest, flags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getDescription(), dest, flags);
  }
}
