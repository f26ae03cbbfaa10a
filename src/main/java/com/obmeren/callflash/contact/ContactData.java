/*
 * Holds the result of a phone-number contact lookup in three mutable fields that start empty
 * rather than null. toString prints all three for logs.
 */
package com.obmeren.callflash.contact;

import android.net.Uri;

public final class ContactData {

  /**
   * Callers compare against Uri.EMPTY by reference, so this default is how they tell that no
   * contact matched.
   */
  public Uri    contactUri = Uri.EMPTY;

  public String name       = "";

  public String number     = "";

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("ContactData{");
    sb.append("contactUri=").append(contactUri);
    sb.append(", name='").append(name).append('\'');
    sb.append(", number='").append(number).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
