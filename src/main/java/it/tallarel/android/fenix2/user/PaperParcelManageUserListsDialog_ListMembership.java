/*
 * Static helpers only, never instantiated. writeToParcel and CREATOR mirror each other, so a field
 * added to one needs the same step at the same place in the other, or every read after it is
 * shifted.
 */
package it.tallarel.android.fenix2.user;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import it.tallarel.android.fenix2.data.model.TwitterList;

import paperparcel.TypeAdapter;
import paperparcel.internal.ParcelableAdapter;

/**
 * Parcel codec for ManageUserListsDialog.ListMembership: the list through its own CREATOR, then
 * the membership flag as an int, in that order on both sides.
 */
final class PaperParcelManageUserListsDialog_ListMembership {
  static final TypeAdapter<TwitterList> TWITTER_LIST_PARCELABLE_ADAPTER = new ParcelableAdapter<>(null);

  private PaperParcelManageUserListsDialog_ListMembership() {}

  @NonNull
  static final Parcelable.Creator<ManageUserListsDialog.ListMembership> CREATOR
      = new Parcelable.Creator<ManageUserListsDialog.ListMembership>() {
    @Override
    public ManageUserListsDialog.ListMembership createFromParcel(Parcel source) {
      // The list is read first because writeToParcel writes it first; reading the flag first would
      // consume part of the list's data.
      TwitterList list = TWITTER_LIST_PARCELABLE_ADAPTER.readFromParcel(source);
      // Only 1 means true.
      boolean isMember = source.readInt() == 1;
      ManageUserListsDialog.ListMembership data = new ManageUserListsDialog.ListMembership(list, isMember);
      return data;
    }

    @Override
    public ManageUserListsDialog.ListMembership[] newArray(int size) {
      // Returns an array of nulls of the requested size, for the platform to fill.
      return new ManageUserListsDialog.ListMembership[size];
    }
  };

  static void writeToParcel(@NonNull ManageUserListsDialog.ListMembership data, @NonNull Parcel dest, int flags) {
    TWITTER_LIST_PARCELABLE_ADAPTER.writeToParcel(data.getList(), dest, flags);
    dest.writeInt(data.isMember() ? 1 : 0);
  }
}
